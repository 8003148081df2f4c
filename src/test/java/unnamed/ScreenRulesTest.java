/*
 * Checks single rules that the screens rest on, without any server. Replies are built with the
 * client's own DataWriter and passed to GameApp.handleCommand, keys go through the ScreensTest
 * helpers, and the outcome is read from the current screen, its popups and static fields. Each
 * test starts from ScreensTest.resetApp, which clears record stores and static state and builds a
 * fresh app; the shared helpers depend on the app field it sets.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.ScreensTest.SOFT_L;
import static unnamed.ScreensTest.SOFT_R;
import static unnamed.ScreensTest.app;
import static unnamed.ScreensTest.current;
import static unnamed.ScreensTest.field;
import static unnamed.ScreensTest.frame;
import static unnamed.ScreensTest.key;
import static unnamed.ScreensTest.popupText;
import static unnamed.ScreensTest.typeLogin;

import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the screen jobs rest on, fed with replies built by the client's own writer. */
public class ScreenRulesTest {

    @BeforeClass
    public static void init() throws Exception {
        MicroEmuTestEnv.init();
    }

    @Before
    public void freshApp() throws Exception {
        ScreensTest.resetApp();
    }

    /**
     * A seat record with a fixed score of 300 and win rate of 60; id, name, state, seat and flags
     * come from the arguments.
     */
    static SeatRecord player(long id, String name, byte state, short seat, int flags) {
        SeatRecord r = new SeatRecord();
        r.id = id;
        r.name = name;
        r.seatState = state;
        r.seat = seat;
        r.score = 300;
        r.flags = flags;
        r.winRate = 60;
        return r;
    }

    /** Reply 8: result, table id, local seat and the seat list. */
    static DataReader enterReply(int code, int tableId, int seat, SeatRecord[] seats) throws Exception {
        DataWriter w = new DataWriter();
        w.writeShort((short) code, 0);
        w.writeShort((short) tableId, 1);
        w.writeShort((short) 0, 2);
        w.writeShort((short) seat, 3);
        w.writeString("", 4);
        ListPacket list = new ListPacket();
        for (int i = 0; seats != null && i < seats.length; i++) list.records.addElement(seats[i]);
        w.writeStruct(list, 5);
        return new DataReader(w.toByteArray());
    }

    /** Command 18 with one seat event. */
    static DataReader seatEvent(int opcode, int seat, SeatRecord actor) throws Exception {
        RecordPacket p = new RecordPacket();
        p.opcode = (short) opcode;
        p.seat = (short) seat;
        p.actor = actor;
        Vector v = new Vector();
        v.addElement(p);
        DataWriter w = new DataWriter();
        w.writeVector(v, 0);
        return new DataReader(w.toByteArray());
    }

    /**
     * Result code at tag 0 and an empty string at tag 1; the account test treats code 0 as a
     * successful login.
     */
    static DataReader loginReply(int code) throws Exception {
        DataWriter w = new DataWriter();
        w.writeShort((short) code, 0);
        w.writeString("", 1);
        return new DataReader(w.toByteArray());
    }

    @Test
    public void loginNumberChecks() throws Exception {
        LoginScreen login = new LoginScreen();
        LoginScreen.autoLoginFrames = 2;
        GameApp.setCurrent(login);
        // Three digits, the five-digit 10000, a letter and an empty string are all refused, while
        // 10001 passes below.
        String[] bad = { "999", "10000", "12a45", "" };
        for (int i = 0; i < bad.length; i++) {
            typeLogin(login, bad[i], "1111");
            key(SOFT_R);
            assertEquals(bad[i], "QQ号不合法,请输入正确的QQ号!", popupText());
            // Closes the popup before the next attempt.
            key(SOFT_L);
        }
        // A valid number with an empty password gets the password message instead.
        typeLogin(login, "10001", "");
        key(SOFT_R);
        assertEquals("QQ密码错误,请输入正确的密码!", popupText());
    }

    @Test
    public void accountListKeepsTheThreeNewest() throws Exception {
        String[] ids = { "10001", "10002", "10003", "10004" };
        for (int i = 0; i < ids.length; i++) {
            LoginScreen login = new LoginScreen();
            LoginScreen.autoLoginFrames = 2;
            GameApp.setCurrent(login);
            typeLogin(login, ids[i], "pw" + i);
            key(SOFT_R);
            // Login reply 3 with code 0 is fed in directly, which moves to the hall and stores the
            // account.
            app.handleCommand(3, loginReply(0));
            assertTrue(current() instanceof HomeScreen);
        }
        // Reloads the stored accounts, so the list below comes from storage.
        LoginScreen.loadAccounts();
        LoginScreen login = new LoginScreen();
        OptionDialog number = (OptionDialog) field(login, "qqField");
        assertEquals("10004", number.text);
        assertEquals("three numbers and the new-number entry", 4, number.menuList.items.length);
        // Newest first: 10004, 10003, 10002, then the new-number entry; 10001, the oldest, is
        // dropped.
        assertEquals("10002", ((RichTextLabel) number.menuList.items[2]).getText());
    }

    @Test
    public void enterResultCodes() throws Exception {
        // Makes the seat with id 10001 the local player's.
        GameApp.config.accountId = 10001L;
        HomeScreen hall = new HomeScreen(false);
        GameApp.setCurrent(hall);
        // Code 5 from the hall gives the low-coins popup.
        app.handleCommand(8, enterReply(5, 0, 0, null));
        assertEquals("游戏币太少,不能进入房间!", popupText());
        assertTrue("a failed entry from the hall stays there", current() == hall);
        key(SOFT_L);

        // Name and index are set before the successful reply, which must keep them.
        TableScreen.tableName = "普通场";
        RoomProtocol.tableIndex = 2;
        // A success with room 201, local seat 0 and one seat record for the local player.
        app.handleCommand(8, enterReply(0, 201, 0, new SeatRecord[] { player(10001L, "Alice", (byte) 1, (short) 0, 0x80) }));
        assertTrue(current() instanceof TableScreen);
        TableScreen table = (TableScreen) current();
        assertEquals(201, TableScreen.roomId);
        assertEquals("普通场", TableScreen.tableName);
        assertEquals("Alice", table.findSeat((short) 0, -1).nickname);
        assertEquals("the last room is kept with the account", 2, GameApp.config.lastRoom);

        // Code 7 while at a table returns to the hall with the seat-taken message.
        app.handleCommand(8, enterReply(7, 0, 0, null));
        assertTrue("a failed table change goes back to the hall", current() instanceof HomeScreen);
        assertEquals("指定座位已有人，请重试!", popupText());
    }

    @Test
    public void seatEvents() throws Exception {
        GameApp.config.accountId = 10001L;
        GameApp.setCurrent(new HomeScreen(false));
        app.handleCommand(8, enterReply(0, 101, 0, new SeatRecord[] { player(10001L, "Alice", (byte) 1, (short) 0, 0x80) }));
        TableScreen table = (TableScreen) current();

        // Opcode 3 seats Bob at seat 1.
        app.handleCommand(18, seatEvent(3, 1, player(10002L, "Bob", (byte) 1, (short) 1, 0)));
        assertEquals("Bob", table.findSeat((short) 1, -1).nickname);
        // Opcode 5 sets his seat state to 3, ready, and starts the countdown.
        app.handleCommand(18, seatEvent(5, 1, player(10002L, "Bob", (byte) 3, (short) 1, 0)));
        assertEquals("ready", 3, table.findSeat((short) 1, -1).state);
        assertNotNull("the ready marker beside the seat", HomeScreen.readyImage);
        assertTrue("the other seat is ready: the countdown runs", table.getCountdownValue() > 0);
        // Opcode 2 removes him from the seat.
        app.handleCommand(18, seatEvent(2, 1, player(10002L, "Bob", (byte) 1, (short) 1, 0)));
        assertNull("left", table.findSeat((short) 1, -1));
        // One more frame updates and paints the table after the seat is gone.
        frame();
    }
}
