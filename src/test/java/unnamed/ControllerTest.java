package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The game at the table: two Controllers, one per player, each fed what the other sends the way
 * the game stand-in relays it (ready 10 becomes seat event 18 opcode 5, game data 16 goes over
 * unchanged). TableScreen keeps the table in statics, so one JVM holds one table per seat
 * perspective; both players see themselves in seat 0 here.
 */
public class ControllerTest {
    private static final long ALICE = 10001, BOB = 10002;
    private static ServerConnection wire;
    private static Graphics g;

    private Controller alice, bob;

    @BeforeClass
    public static void setUpApp() throws Exception {
        MicroEmuTestEnv.init();
        GameApp app = new GameApp(null);
        AppManager.setInstance(app);
        // an unstarted connection: what the tables send stays in its send queue
        wire = new ServerConnection();
        // Swapped in by reflection, so everything the tables send lands in this queue.
        Field loader = GameApp.class.getDeclaredField("connection");
        loader.setAccessible(true);
        loader.set(app, wire);
        g = Image.createImage(240, 320).getGraphics();
    }

    @Before
    public void seatBoth() {
        // The connection is static and shared, so its queue is emptied before each test.
        ServerConnection.getSendQueue(wire).removeAllElements();
        alice = table(ALICE, BOB);
        bob = table(BOB, ALICE);
    }

    private static Controller table(long me, long other) {
        Controller c = new Controller();
        GameIcon[] seats = { new GameIcon(me, "p" + me, (byte) 2, (short) 0, (short) 0, 120, 0, 50, (short) 0, (short) 0, (short) 0),
            new GameIcon(other, "p" + other, (byte) 2, (short) 1, (short) 1, 40, 0, 50, (short) 0, (short) 0, (short) 0) };
        c.enterTable((short) 0, (short) 7, (short) 0, (short) 701, (short) 0, (short) 0, seats, "第7桌", "新手房");
        c.enterAll();
        return c;
    }

    /** What the stand-in does with the frames the sender wrote: passes them on to the other table. */
    private static int relay(long sender, Controller to) {
        Vector queue = ServerConnection.getSendQueue(wire);
        int gameData = 0;
        // Drains the whole queue; one frame can carry several messages.
        while (queue.size() > 0) {
            byte[] frame = (byte[]) queue.elementAt(0);
            queue.removeElementAt(0);
            // Drops the 2-byte length prefix; a 30-byte frame leaves a 28-byte body.
            byte[] body = new byte[frame.length - 2];
            System.arraycopy(frame, 2, body, 0, body.length);
            ItemListData batch = new ItemListData();
            batch.readFrom(new DataReader(body));
            for (int i = 0; i < batch.itemList.size(); i++) {
                int cmd = ((ShortPair) batch.itemList.elementAt(i)).command;
                byte[] blob = (byte[]) batch.blobList.elementAt(i);
                // Game data 16 goes on unchanged, ready 10 turns into seat event 18 with opcode 5,
                // and everything else is dropped.
                if (cmd == 16) {
                    to.handleCommand(16, new DataReader(blob));
                    gameData++;
                } else if (cmd == 10) {
                    to.handleCommand(18, new DataReader(seatEvent(5, sender)));
                }
            }
        }
        // Tests use the count to check that exactly one game data message went out.
        return gameData;
    }

    /** 18 for the other player, who sits in seat 1 as the receiver sees the table (5 ready, 2 gone). */
    private static byte[] seatEvent(int opcode, long who) {
        RecordPacket rec = new RecordPacket();
        rec.opcode = (short) opcode;
        // The receiver always sees the other player in seat 1.
        rec.seat = 1;
        rec.actor.id = who;
        rec.actor.name = "p" + who;
        rec.actor.seatState = 3;
        rec.actor.seat = 1;
        Vector list = new Vector();
        list.addElement(rec);
        DataWriter out = new DataWriter();
        try {
            out.writeVector(list, 0);
            return out.toByteArray();
        } catch (Exception ex) {
            // Wrapped so callers need no throws clause.
            throw new RuntimeException(ex);
        }
    }

    /** One frame of the game loop: the tick, then a paint. */
    private static void frames(int n, Controller c) {
        for (int i = 0; i < n; i++) {
            c.update();
            c.paint(g);
        }
    }

    private static void startRound(Controller a, Controller b) {
        // Each hand raise is relayed before the other player acts, so each table sees the other
        // one ready.
        a.handleEvent(a.raiseHandButton, a);
        relay(ALICE, b);
        b.handleEvent(b.raiseHandButton, b);
        relay(BOB, a);
        frames(1, a);
        frames(1, b);
        assertTrue(a.isInGame() && a.hasTimedWidget());
        assertTrue(b.isInGame() && b.hasTimedWidget());
        // Thirty frames are enough for the timed widget to finish.
        frames(30, a);
        frames(30, b);
        assertFalse(a.hasTimedWidget());
    }

    @Test
    public void roundWithItemsEndsInResultDialog() {
        startRound(alice, bob);
        // Alice opens the item menu (FIRE) and picks the lower option, which is item key 7
        alice.handleKey(-5, 8);
        Widget menu = alice.getLastOverlay();
        assertTrue(menu instanceof ActionMenu);
        alice.handleKey(-2, 6);
        frames(5, alice);
        assertTrue(alice.getLastOverlay() == null);
        assertEquals(0, Controller.getKeyStates(alice)[2][1]);
        assertEquals(1, relay(ALICE, bob));
        // Bob sees it on Alice's box: the effect, and her items-left strip counting down
        boolean effect = false;
        for (int i = 0; i < bob.getChildCount(); i++)
            effect |= bob.getChild(i) instanceof TimedWaitTask && bob.getChild(i).getIntData(0) == 1;
        assertTrue(effect);
        frames(6, bob);
        assertEquals(3, Controller.getOtherItemsShown(bob)[1]);

        int[] keys = { Canvas.KEY_NUM1, Canvas.KEY_NUM3, Canvas.KEY_NUM9 };
        for (int i = 0; i < keys.length; i++) {
            alice.handleKey(keys[i], 0);
            relay(ALICE, bob);
        }
        keys = new int[] { Canvas.KEY_NUM1, Canvas.KEY_NUM3, Canvas.KEY_NUM7, Canvas.KEY_NUM9 };
        for (int i = 0; i < keys.length; i++) {
            bob.handleKey(keys[i], 0);
            relay(BOB, alice);
        }
        frames(1, alice);
        frames(1, bob);
        assertFalse(alice.isInGame());
        assertFalse(bob.isInGame());
        CommandBar result = (CommandBar) alice.getLastOverlay();
        assertNotNull(result);
        assertEquals("退出", ((RichTextLabel) result.leftCommand).getText());
        assertEquals("继续", ((RichTextLabel) result.rightCommand).getText());
        assertEquals("换桌", ((RichTextLabel) result.centerCommand).getText());
        // continue reaches the table through the dialog: the result gives way to the next-round note
        alice.handleKey(-7, 0);
        assertTrue(alice.getLastOverlay() != result && alice.getLastOverlay() instanceof CommandBar);
    }

    @Test
    public void itemsOnlyOncePerRoundAndNotBeforeTheStart() {
        // Before both players are ready, a key sends nothing.
        alice.handleKey(Canvas.KEY_NUM1, 0);
        assertEquals(0, ServerConnection.getSendQueue(wire).size());
        alice.handleEvent(alice.raiseHandButton, alice);
        relay(ALICE, bob);
        bob.handleEvent(bob.raiseHandButton, bob);
        relay(BOB, alice);
        frames(1, alice);
        alice.handleKey(Canvas.KEY_NUM1, 0);
        // The round has started but the timed widget is still running, so items stay blocked.
        assertEquals(0, ServerConnection.getSendQueue(wire).size());
        frames(30, alice);
        alice.handleKey(Canvas.KEY_NUM1, 0);
        alice.handleKey(Canvas.KEY_NUM1, 0);
        // Two presses, one message: an item only once per round.
        assertEquals(1, relay(ALICE, bob));
        assertTrue(alice.isInGame());
    }

    @Test
    public void joinNoticeShowsOnTheTableForTwoSeconds() throws Exception {
        int before = alice.getChildCount();
        // Seat event opcode 3 adds one notice as the table's last child.
        alice.handleCommand(18, new DataReader(seatEvent(3, BOB)));
        assertEquals(before + 1, alice.getChildCount());
        Widget notice = alice.getChild(before);
        Widget text = notice.getChild(0);
        assertTrue("the text lies inside its box", text.getX() + text.getWidth() <= notice.getWidth());
        // The notice is timed by the clock rather than by frames, so the test really sleeps past
        // two seconds.
        Thread.sleep(2100);
        frames(1, alice);
        assertEquals(before, alice.getChildCount());
    }

    @Test
    public void roundEndsWhenTheOtherPlayerLeaves() {
        startRound(alice, bob);
        alice.handleCommand(18, new DataReader(seatEvent(2, BOB)));
        frames(1, alice);
        assertFalse(alice.isInGame());
        assertTrue(alice.getLastOverlay() instanceof CommandBar);
        alice.handleKey(Canvas.KEY_NUM1, 0);
        // After the round ends, item keys send nothing.
        assertEquals(0, relay(ALICE, bob));
    }
}
