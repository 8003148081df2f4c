package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.util.Vector;


import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The data layer: tagged messages, record stores and the resource packs, through the real classes. */
public class DataLayerTest {
    private static GameApp app;
    private static ServerConnection wire;

    /** A screen that keeps what GameApp hands it. */
    static final class Catcher extends Widget {
        int command = -1;
        Object body;
        public boolean handleCommand(int n, Object o) {
            command = n;
            body = o;
            return true;
        }
    }

    @BeforeClass
    public static void setUpApp() throws Exception {
        MicroEmuTestEnv.init();
        app = new GameApp(null);
        AppManager.setInstance(app);
        wire = new ServerConnection();
        // Swapped in so dispatched messages come from this connection's queues.
        Field loader = GameApp.class.getDeclaredField("connection");
        loader.setAccessible(true);
        loader.set(app, wire);
    }

    @Before
    public void clearStores() {
        // Each test starts with empty record stores.
        MicroEmuTestEnv.clearRecordStores();
    }

    @Test
    public void messageWrittenByDataWriterReachesTheScreenAsDataReader() throws Exception {
        DataWriter body = new DataWriter();
        // Tags 2 and 3 are left unwritten; the reads below check that a missing optional field
        // gives back its default.
        body.writeShort((short) 10000, 0);
        body.writeInt(70000, 1);
        body.writeString("room", 4);
        ListPacket seats = new ListPacket();
        SeatRecord seat = new SeatRecord();
        seat.name = "p1";
        // A value past the int range checks that the full long comes back.
        seat.timestamp = 1L << 40;
        seats.records.addElement(seat);
        body.writeStruct(seats, 5);
        byte[] frame = UiHelper.addRequest((short) 8, UiHelper.createRequest(12345L), body);
        // The first two bytes hold the frame's total length, big-endian, counting themselves.
        assertEquals(frame.length, ((frame[0] & 0xFF) << 8) | (frame[1] & 0xFF));

        Catcher screen = new Catcher();
        // Dispatched commands go to the app's child at index 0.
        app.setChild(screen, 0);
        // a batch with no messages in it is passed over
        DataWriter empty = new DataWriter();
        new ItemListData().writeTo(empty);
        ServerConnection.getReceiveQueue(wire).addElement(empty.toByteArray());
        wire.dispatchNext();
        assertEquals(-1, screen.command);
        // The receive queue holds bodies without the length prefix, so the two bytes are stripped.
        byte[] payload = new byte[frame.length - 2];
        System.arraycopy(frame, 2, payload, 0, payload.length);
        ServerConnection.getReceiveQueue(wire).addElement(payload);
        wire.dispatchNext();

        assertEquals(8, screen.command);
        DataReader in = (DataReader) screen.body;
        assertEquals(10000, in.read((short) 0, 0, true));
        assertEquals(70000, in.read(0, 1, true));
        // An absent field read as optional returns the default passed in.
        assertEquals((short) -1, in.read((short) -1, 2, false));
        assertEquals("room", in.read("", 4, true));
        ListPacket back = (ListPacket) in.read(new ListPacket(), 5, true);
        SeatRecord first = (SeatRecord) back.records.elementAt(0);
        assertEquals("p1", first.name);
        assertEquals(1L << 40, first.timestamp);
    }

    @Test
    public void readerSkipsUnaskedFieldsAndRejectsMissingRequiredOnes() throws Exception {
        DataWriter out = new DataWriter();
        out.writeStruct(new ShortPair(), 0);
        out.writeVector(new Vector(), 1);
        out.writeBytes(new byte[] { 1, 2, 3 }, 2);
        out.writeString("x", 3);
        out.writeObject(new int[] { 5, -70000 }, 20);
        DataReader in = new DataReader(out.toByteArray());
        assertTrue(in.hasField(3));
        assertEquals("x", in.readString(3, true));
        assertFalse(in.hasField(19));
        assertArrayEquals(new int[] { 5, -70000 }, in.readIntArray(20, true));
        assertNull(in.readBytes(21, false));
        try {
            // A missing field read as required throws rather than returning a default.
            in.readInt(22, true);
            fail();
        } catch (GameException expected) {
        }

        DataWriter wide = new DataWriter();
        // 70000 does not fit a short, so readShort must reject it rather than cut it down.
        wide.writeInt(70000, 0);
        try {
            new DataReader(wide.toByteArray()).readShort(0, true);
            fail();
        } catch (GameException expected) {
        }
    }

    @Test
    public void taggedRecordReadBackEqualsTheOriginal() throws Exception {
        ByteRecord sent = new ByteRecord();
        sent.requestType = 4;
        sent.body = new byte[] { 1, 2, 3 };
        DataWriter out = new DataWriter();
        out.writeStruct(sent, 0);
        assertEquals(sent, new DataReader(out.toByteArray()).read(new ByteRecord(), 0, true));
    }

    @Test
    public void accountSettingsAndServerListSurviveTheirStores() throws Exception {
        byte[] stored = PasswordCodec.encodePassword("secret");
        // Above the int maximum, so the id must be stored as a long.
        GameApp.config.accountId = 3000000000L;
        GameApp.config.rememberPassword = true;
        GameApp.config.payload = stored;
        GameApp.config.hasPayload = true;
        GameApp.config.iconIndex = 4;
        GameApp.config.label = "alice";
        LoginScreen.saveAutoEnter(true, (short) 7);
        // Cleared before loading, so the checks below prove the values came from the store.
        GameApp.config.accountId = 0L;
        GameApp.config.payload = null;
        LoginScreen.loadAccounts();
        assertEquals(3000000000L, GameApp.config.accountId);
        assertArrayEquals(stored, GameApp.config.payload);
        assertEquals("alice", GameApp.config.label);
        assertEquals((short) 7, GameApp.config.lastRoom);
        // the login field a server checks: MD5(MD5(password))
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        assertArrayEquals(md5.digest(md5.digest("secret".getBytes("UTF-8"))), PasswordCodec.encodeBytes(stored));

        SettingsScreen.browserMediumFont = true;
        SettingsScreen.vibrateOn = false;
        SettingsScreen.quickPhrases.removeAllElements();
        SettingsScreen.quickPhrases.addElement("hi there");
        SettingsScreen.saveSettings();
        // Flipped before loading, so the checks below only pass if the store restores them.
        SettingsScreen.browserMediumFont = false;
        SettingsScreen.vibrateOn = true;
        SettingsScreen.quickPhrases.removeAllElements();
        SettingsScreen.loadSettings();
        assertTrue(SettingsScreen.browserMediumFont);
        assertFalse(SettingsScreen.vibrateOn);
        assertEquals("hi there", SettingsScreen.quickPhrases.elementAt(0));

        Field list = ServerConnection.class.getDeclaredField("serverList");
        list.setAccessible(true);
        ServerConnection.saveServerList(new String[] { "127.0.0.1:14020;255", "10.0.0.2:1;1" });
        // Emptied before loading for the same reason.
        list.set(null, new String[0]);
        ServerConnection.loadServerList();
        assertArrayEquals(new String[] { "127.0.0.1:14020;255", "10.0.0.2:1;1" }, (String[]) list.get(null));
    }

    /** A type 0 layer as the pack holds it: grid flag, packed tiles, 10x10 cells, the cells column by column. */
    private static DataInputStream layer(int[] tiles, int columns, int rows, byte[] cells) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(0);
        out.writeShort(tiles.length);
        for (int i = 0; i < tiles.length; i++)
            out.writeShort(tiles[i]);
        out.writeShort(10);
        out.writeShort(10);
        out.writeShort(columns);
        out.writeShort(rows);
        out.write(cells);
        return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    }

    @Test
    public void packArraysAndTileLayersReadWhole() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        DataReader.writeObject(out, new byte[] { 1, 2, 3 }, -1, 3);
        out.writeInt(7);
        // a stream that hands over one byte per read call
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()) {
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 1));
            }
        });
        assertArrayEquals(new byte[] { 1, 2, 3 }, (byte[]) ResourceTable.readArray(in, -1, 3));
        assertEquals(7, in.readInt());

        // two columns, one row: tile 0 on the left, tile 1 right of it
        TileLayer grid = new TileLayer(0);
        // Loaded with no tiles; the two painting sprites are added after.
        grid.load(layer(new int[0], 2, 1, new byte[] { 0, 1 }), 1);
        final int[] at = new int[4];
        for (int i = 0; i < 2; i++) {
            final int n = i;
            grid.tiles.addElement(new AnimatedSprite() {
                public void paintAt(Graphics g, int x, int y) {
                    at[2 * n] = x;
                    at[2 * n + 1] = y;
                }
            });
        }
        grid.paintLayer(Image.createImage(100, 100).getGraphics(), 0, 0, 100, 100);
        // The second cell is one column over, at 1 * 10 = 10 pixels.
        assertArrayEquals(new int[] { 0, 0, 10, 0 }, at);

        // loaded again with more tiles; the top 4 bits of a packed tile are its frame (8 here)
        Field current = ResourceTable.class.getDeclaredField("current");
        current.setAccessible(true);
        // A current table is needed while tiles are loaded, and is cleared again straight after.
        current.set(null, new ResourceTable());
        grid.load(layer(new int[] { 0x8001, 0x0002 }, 0, 0, new byte[0]), 1);
        current.set(null, null);
        Field frames = TileLayer.class.getDeclaredField("frameIndexes");
        frames.setAccessible(true);
        // 0x8001 >>> 12 is 8; 0x0002 has no frame bits, so 0.
        assertArrayEquals(new int[] { 8, 0 }, (int[]) frames.get(grid));
    }

    @Test
    public void loadingScreenFindsATipAndItsAnimation() {
        LoadingScreen loading = new LoadingScreen(new Widget(), "title", "message", new RichTextLabel("back"), new ImageSprite());
        Widget tip = loading.getChild(loading.getChildCount() - 1);
        assertTrue(tip instanceof RichTextLabel);
        assertTrue(tip.getWidth() > 0);
        Event animation = (Event) loading.getChild(1);
        assertEquals(32, animation.getWidth());
        SpriteFrame frame = (SpriteFrame) animation.content;
        MapTileView tile = (MapTileView) ((LayoutSprite) frame.getFrame(0)).getFrame(0);
        assertNotNull(tile.tileSheet.source.getImage());
        // String ids 0 to 25 must all resolve.
        for (int id = 0; id <= 25; id++) {
            assertNotNull(DataReader.getString(id));
        }
    }
}
