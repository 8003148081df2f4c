package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.Socket;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import client.AppMIDlet;
import standin.GameServer;
import standin.HallServer;

/**
 * The user jobs of the screens, run from the splash screen through the real app against the hall
 * and game stand-ins. Frames are driven on the test thread: a key goes to the root widget the way
 * the canvas loop hands it on, then one update and one paint.
 */
public class ScreensTest {
    static int gamePort;
    /**
     * Key codes; key maps UP, DOWN, LEFT, RIGHT and FIRE to the MIDP game actions 1, 6, 2, 5 and
     * 8, and the soft keys to 0.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_L = -6, SOFT_R = -7;
    static HallServer hall;
    static GameServer game;
    /**
     * An off-screen Graphics the size of the app, made anew in resetApp, that every frame paints
     * into.
     */
    static Graphics g;
    static GameApp app;

    interface Cond { boolean ok() throws Exception; }

    @BeforeClass
    public static void startServers() throws Exception {
        MicroEmuTestEnv.init();
        // the client keeps the game port in a short, so a free one below 32768 is taken
        for (int tries = 0; game == null; tries++) {
            try {
                gamePort = 20000 + (int) (Math.random() * 12000);
                game = new GameServer(gamePort);
                game.start();
            } catch (java.net.BindException e) {
                game = null;
                assertTrue(tries < 20);
            }
        }
        hall = new HallServer(0, gamePort);
        hall.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(hall.getPort()));
    }

    @AfterClass
    public static void stopServers() {
        // Closes any game connection a test left open before the servers stop.
        if (app != null) app.closeConnection();
        hall.stop();
        game.stop();
        // Removes the proxy so later HTTP in this JVM does not go to the stopped hall.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /** A fresh app and empty record stores, as on a first start. */
    @Before
    public void freshApp() throws Exception {
        resetApp();
    }

    static void resetApp() throws Exception {
        if (app != null) app.closeConnection();
        MicroEmuTestEnv.clearRecordStores();
        PacketInfo fresh = new PacketInfo();
        // Copies each public field of a new PacketInfo into the shared config, so the config
        // object stays the same and only its values go back to defaults.
        for (Field f : PacketInfo.class.getFields()) f.set(GameApp.config, f.get(fresh));
        GameState.loggedIn = false;
        HomeScreen.loginStage = 100;
        RoomList.setRooms(new Vector());
        setStatic(RoomProtocol.class, "actionCodes", null);
        setStatic(EventDispatcher.class, "cachedEntries", null);
        String[] taskState = { "taskRecords", "progressRecords", "dailyTasks", "achievements", "rewardIds" };
        for (int i = 0; i < taskState.length; i++) setStatic(AchievementScreen.class, taskState[i], null);
        setStatic(AchievementScreen.class, "dataLoaded", Boolean.FALSE);
        setStatic(AchievementScreen.class, "refreshPending", Boolean.FALSE);
        setStatic(AchievementScreen.class, "taskVersion", Integer.valueOf(0));
        setStatic(AchievementScreen.class, "progressVersion", Integer.valueOf(0));
        // Builds a new MIDlet and takes the app it sets up.
        new AppMIDlet();
        app = GameApp.getApp();
        g = Image.createImage(app.getWidth(), app.getHeight()).getGraphics();
    }

    /**
     * Sets a static field, private or not, by reflection.
     */
    static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    static void frame() {
        app.update();
        app.paint(g);
    }

    /**
     * Sends the key code with the given action, then runs one frame.
     */
    static void press(int key, int action) {
        app.handleKey(key, action);
        frame();
    }

    static void key(int code) {
        int action = code == UP ? 1 : code == DOWN ? 6 : code == LEFT ? 2 : code == RIGHT ? 5 : code == FIRE ? 8 : 0;
        press(code, action);
    }

    /**
     * Each round runs one frame and sleeps 15 ms, so replies from network threads can arrive;
     * after 15 s it fails with the given text.
     */
    static void until(String what, Cond c) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!c.ok()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            frame();
            Thread.sleep(15);
        }
    }

    static Widget current() {
        return AppManager.getCurrentScreen();
    }

    /**
     * Walks from the object's class up the superclasses; the first class that declares the name
     * wins, and the lookup fails only if none does.
     */
    static Object field(Object o, String name) throws Exception {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // try the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Opens the left-soft-key menu and picks option n by its number key. */
    static void menu(int n) {
        // The number key is the character '0' + n with action 0.
        key(SOFT_L);
        press('0' + n, 0);
    }

    /** The text of the last popup dialog over the current screen or the app, or null. */
    static String popupText() {
        // For the current screen and then the app, follows each chain of last overlays; the first
        // PopupDialog that is not a ChoiceList and has a TextEditor child gives the text.
        Widget[] roots = { current(), app };
        for (int r = 0; r < roots.length; r++) {
            for (Widget w = roots[r].getLastOverlay(); w != null; w = w.getLastOverlay()) {
                if (w instanceof PopupDialog && !(w instanceof ChoiceList)) {
                    for (int i = 0; i < w.getChildCount(); i++)
                        if (w.getChild(i) instanceof TextEditor) return ((TextEditor) w.getChild(i)).text;
                }
            }
        }
        return null;
    }

    static void closePopup() {
        key(SOFT_L);
    }

    /** Splash until the login screen, with the hall sync done (rooms known). */
    static LoginScreen boot() throws Exception {
        GameApp.setCurrent(new SplashScreen());
        // Waits for the rooms as well, since the login screen can appear before the hall sync is
        // done.
        until("login screen", new Cond() { public boolean ok() throws Exception { return current() instanceof LoginScreen && RoomList.size() > 0; } });
        return (LoginScreen) current();
    }

    /**
     * Fills both login fields directly, bypassing typing.
     */
    static void typeLogin(LoginScreen login, String number, String password) throws Exception {
        ((OptionDialog) field(login, "qqField")).setText(number);
        ((MultiTapTextField) field(login, "pwdField")).setText(password);
    }

    static HomeScreen login(String number, String password) throws Exception {
        LoginScreen screen = boot();
        typeLogin(screen, number, password);
        // The right soft key submits the login; the wait ends once the hall is current.
        key(SOFT_R);
        until("hall", new Cond() { public boolean ok() throws Exception { return current() instanceof HomeScreen; } });
        return (HomeScreen) current();
    }

    static TableScreen enterFirstRoom() throws Exception {
        // FIRE enters the focused room; the wait ends once the table holds the local seat.
        key(FIRE);
        until("table", new Cond() { public boolean ok() throws Exception { return current() instanceof TableScreen && ((TableScreen) current()).findSeat(TableScreen.currentSeat, -1) != null; } });
        return (TableScreen) current();
    }

    /** The hall sync at the splash brings the rooms; an update prompt kept from then shows on the next login screen. */
    @Test
    public void startupSyncsRoomsAndOffersTheKeptUpdate() throws Exception {
        login("10001", "1111");
        assertEquals(3, RoomList.size());
        assertFalse("the hall gave a device id", GameHall.deviceId.equals("0000000"));
        // Closes the game connection before the app is driven back to the login screen.
        app.closeConnection();
        // Stores four records under the update key, as kept from an earlier sync.
        DataReader.saveRecords(SettingsScreen.updateKey, new byte[][] { "10002".getBytes(), "build0031".getBytes(),
                "http://hall.portal.example/update".getBytes(), "2".getBytes() });
        // Zero frames before the automatic login; the test checks that the prompt holds it back.
        LoginScreen.autoLoginFrames = 0;
        GameApp.setCurrent(new LoginScreen());
        until("update prompt", new Cond() { public boolean ok() throws Exception { return popupText() != null; } });
        assertEquals("发现新版本，是否立即更新?", popupText());
        // Refusing closes the prompt and deletes the kept record.
        key(SOFT_R);
        assertNull(popupText());
        assertNull("the prompt is shown once", DataReader.loadRecords(SettingsScreen.updateKey));
        assertTrue("no automatic login under the prompt", current() instanceof LoginScreen);
    }

    @Test
    public void tooOldABuildQuitsWhenTheUpdateIsRefused() throws Exception {
        // Has the hall report builds above the client's own, which forces the update prompt.
        hall.setBuilds(10003, 10003);
        try {
            boot();
            until("update prompt", new Cond() { public boolean ok() throws Exception { return popupText() != null; } });
            assertEquals("您的版本太旧，是否立即更新?", popupText());
            key(SOFT_R);
            // Refusing a forced update destroys the MIDlet.
            assertEquals(Boolean.TRUE, field(app.getMidlet(), "destroyed"));
        } finally {
            hall.setBuilds(0, 0);
            GameState.minVersion = GameState.latestVersion = 10002;
        }
    }

    @Test
    public void loginRemembersTheAccountAndLogsInAutomaticallyNextTime() throws Exception {
        login("10001", "1111");
        assertEquals(10001L, GameApp.config.accountId);
        app.closeConnection();
        // Zero frames, so the automatic login starts right away.
        LoginScreen.autoLoginFrames = 0;
        LoginScreen.loadAccounts();
        GameApp.setCurrent(new LoginScreen());
        // A stored password shows as six masking stars.
        assertEquals("******", ((MultiTapTextField) field(current(), "pwdField")).text);
        until("automatic login", new Cond() { public boolean ok() throws Exception { return current() instanceof HomeScreen; } });
    }

    @Test
    public void pickOrRemoveAStoredAccount() throws Exception {
        login("10001", "1111");
        login("10002", "2222");
        // A count above zero; here the test only picks and removes accounts.
        LoginScreen.autoLoginFrames = 2;
        LoginScreen screen = new LoginScreen();
        GameApp.setCurrent(screen);
        OptionDialog number = (OptionDialog) field(screen, "qqField");
        assertEquals("newest first", "10002", number.text);
        // Opens the number list, moves to the second entry and picks it.
        key(FIRE);
        key(DOWN);
        key(FIRE);
        assertEquals(10001L, GameApp.config.accountId);
        assertEquals("******", ((MultiTapTextField) field(screen, "pwdField")).text);
        // Option 2 removes the picked account; the left soft key confirms.
        menu(2);
        assertEquals("是否清除10001及其关联的密码信息？", popupText());
        key(SOFT_L);
        GameApp.setCurrent(screen = new LoginScreen());
        assertEquals("10002", ((OptionDialog) field(screen, "qqField")).text);
        // Only 10002 and the new-number entry are left.
        assertEquals(2, ((OptionDialog) field(screen, "qqField")).menuList.items.length);
    }

    @Test
    public void hallListsTheRoomsAndEntersOneThenChangesTable() throws Exception {
        HomeScreen hall = login("10001", "1111");
        ItemList rooms = (ItemList) field(hall, "roomList");
        assertEquals(3, rooms.items.length);
        assertTrue(((RichTextLabel) rooms.items[0]).getText().startsWith("新手场"));
        boolean button = false;
        for (int i = 0; i < hall.getChildCount(); i++) button |= hall.getChild(i) instanceof ButtonSprite;
        assertTrue("the download button under the rooms", button);
        // Moves the focus to the second room before entering.
        key(DOWN);
        TableScreen table = enterFirstRoom();
        assertEquals("普通场", TableScreen.tableName);
        assertEquals(2, RoomProtocol.tableIndex);
        // Kept in a local for the anonymous condition below.
        short firstTable = TableScreen.roomId;
        // Option 3 asks for another table; the same screen object must stay current.
        menu(3);
        until("another table", new Cond() { public boolean ok() throws Exception { return TableScreen.roomId != firstTable && ((TableScreen) current()).findSeat(TableScreen.currentSeat, -1) != null; } });
        assertTrue(current() == table);
        // Option 8 leaves the table for the hall.
        menu(8);
        until("hall again", new Cond() { public boolean ok() throws Exception { return current() instanceof HomeScreen; } });
    }

    /** A second player on its own socket, speaking the client's own frames. */
    static final class Peer {
        final Socket socket;
        final long uin;

        Peer(long uin, String password) throws Exception {
            this.uin = uin;
            socket = new Socket("127.0.0.1", gamePort);
            // Reads and drops all incoming data so the server's writes to this socket never pile
            // up; the thread ends when the socket closes.
            new Thread(new Runnable() { public void run() {
                try {
                    InputStream in = socket.getInputStream();
                    while (in.read() >= 0) { }
                } catch (Exception e) {
                    // closed
                }
            } }).start();
            DataWriter w = new DataWriter();
            w.writeInt(1002, 0);
            w.writeObject(PasswordCodec.encodeBytes(PasswordCodec.encodePassword(password)), 1);
            w.writeInt(0, 2);
            w.writeInt(10002, 3);
            w.writeInt(10002, 4);
            w.writeShort((short) 113, 5);
            w.writeShort((short) 11009, 6);
            send(3, w);
        }

        void enter(int room) throws Exception {
            DataWriter w = new DataWriter();
            w.writeShort((short) room, 0);
            // Tags 1 to 4 are sent as 0 after the room at tag 0.
            for (int tag = 1; tag <= 4; tag++) w.writeShort((short) 0, tag);
            send(8, w);
        }

        void send(int cmd, DataWriter w) throws Exception {
            // The frame is built by the client's own helpers, with a header for this uin.
            socket.getOutputStream().write(UiHelper.addRequest((short) cmd, UiHelper.createRequest(uin), w));
        }
    }

    /** True when some label or text box under w (children and overlays) shows the text. */
    static boolean shows(Widget w, String text) {
        if (w instanceof RichTextLabel && String.valueOf(((RichTextLabel) w).getText()).indexOf(text) >= 0) return true;
        if (w instanceof TextEditor && ((TextEditor) w).text != null && ((TextEditor) w).text.indexOf(text) >= 0) return true;
        if (w instanceof ItemList)
            for (int i = 0; i < ((ItemList) w).items.length; i++) if (shows(((ItemList) w).items[i], text)) return true;
        for (int i = 0; i < w.getChildCount(); i++) if (shows(w.getChild(i), text)) return true;
        for (int i = 0; i < w.getOverlayCount(); i++) if (shows(w.getOverlay(i), text)) return true;
        return false;
    }

    @Test
    public void memberListAndKick() throws Exception {
        login("10001", "1111");
        TableScreen table = enterFirstRoom();
        Peer bob = new Peer(10002L, "2222");
        bob.enter(1);
        // Seat -1 with an id looks the player up by id.
        until("Bob sits down", new Cond() { public boolean ok() throws Exception { return table.findSeat((short) -1, 10002L) != null; } });
        // The star key opens the member list as an overlay on the table.
        press('*', 0);
        MemberListScreen members = (MemberListScreen) table.getLastOverlay();
        key(RIGHT);
        assertEquals("Bob's tab", 10002L, members.getFocusedChild().getLongData(0));
        // The left soft key kicks the player on the focused tab.
        key(SOFT_L);
        until("Bob is kicked", new Cond() { public boolean ok() throws Exception { return table.findSeat((short) -1, 10002L) == null; } });
        bob.socket.close();
    }

    @Test
    public void emoticonIntoChat() throws Exception {
        login("10001", "1111");
        TableScreen table = enterFirstRoom();
        // The 0 key opens the chat overlay.
        press('0', 0);
        ChatScreen chat = (ChatScreen) table.getLastOverlay();
        Widget toolbar = (Widget) field(chat, "toolbar");
        // At most four UP presses to reach the toolbar.
        for (int i = 0; i < 4 && chat.getFocusedChild() != toolbar; i++) key(UP);
        key(SOFT_L);
        assertTrue(current() instanceof EmoticonPickerPanel);
        key(RIGHT);
        key(SOFT_L);
        assertTrue(current() == table);
        // The picked emoticon is put into the input box as a code starting with "/".
        String code = ((MultiTapTextField) field(chat, "inputBox")).text;
        assertTrue(code, code.startsWith("/"));
        key(FIRE);
        Vector lines = (Vector) field(chat, "messages");
        // The line counts only once the table sends it back with the same code as its data.
        until("own line back from the table", new Cond() { public boolean ok() throws Exception { return lines.size() > 0
                && code.equals(((Widget) lines.lastElement()).getObjectData(0)); } });
    }

    @Test
    public void dailyTasksAndAchievements() throws Exception {
        login("10001", "1111");
        TableScreen table = enterFirstRoom();
        // Option 4 opens the daily tasks; the right soft key closes them, and option 5 opens the
        // achievements.
        menu(4);
        assertTrue(table.getLastOverlay() instanceof AchievementScreen);
        until("task list", new Cond() { public boolean ok() throws Exception { return shows(table, "入座三次"); } });
        key(SOFT_R);
        menu(5);
        until("achievements", new Cond() { public boolean ok() throws Exception { return shows(table, "初来乍到"); } });
        Widget[] badges = ((GridList) field(table.getLastOverlay(), "achievementList")).cells[0];
        assertTrue("badges side by side", badges[1].getX() >= badges[0].getX() + badges[0].getWidth());
        assertFalse(shows(table, "能说会道"));
        key(RIGHT);
        assertTrue("the banner follows the focus", shows(table, "能说会道"));
        assertTrue("the badge sheet came from the hall", hall.getReceived().toString().indexOf("glory.png") >= 0);
        // a grid taller than its view keeps the focused cell in view both ways
        AchievementList grid = new AchievementList((AchievementScreen) table.getLastOverlay());
        Widget[][] rows = new Widget[5][1];
        for (int i = 0; i < 5; i++) (rows[i][0] = new Widget()).setSize(20, 20);
        grid.setCells(rows);
        grid.setMargins(0, 0);
        grid.setSize(40, 40);
        grid.contentLength = 100;
        // Four DOWN presses (action 6) reach row 4 at 80..100, so the offset must be 60 to keep it
        // in view.
        for (int i = 0; i < 4; i++) grid.handleScrollKey(0, 6);
        assertEquals("the last row is at the bottom of the view", 60, grid.offset);
        // Two UP presses (action 1) reach row 2 at 40..60, above the view at 60, so it is scrolled
        // to the top with offset 40.
        grid.handleScrollKey(0, 1);
        grid.handleScrollKey(0, 1);
        assertEquals("a row above the view is at its top", 40, grid.offset);
    }

    @Test
    public void settingsAndQuickPhrases() throws Exception {
        login("10001", "1111");
        TableScreen table = enterFirstRoom();
        menu(6);
        assertTrue(current() instanceof SettingsScreen);
        int clip = SoundPlayer.getClipVolume();
        key(LEFT);
        // One LEFT press lowers the clip volume by 33, but not below 0.
        assertEquals(Math.max(0, clip - 33), SoundPlayer.getClipVolume());
        boolean vibrate = SettingsScreen.vibrateOn, autoEnter = GameApp.config.autoEnter;
        // Two items further down, FIRE flips vibration; one more item down, FIRE flips auto-enter;
        // the left soft key goes back to the table.
        key(DOWN);
        key(DOWN);
        key(FIRE);
        key(DOWN);
        key(FIRE);
        key(SOFT_L);
        assertTrue(current() == table);
        assertEquals(!vibrate, SettingsScreen.vibrateOn);
        assertEquals("auto-enter is kept with the account", !autoEnter, GameApp.config.autoEnter);
        // Sets the old value in memory, so only a stored value can make the load below give the
        // flipped one.
        SettingsScreen.vibrateOn = vibrate;
        SettingsScreen.loadSettings();
        assertEquals("stored", !vibrate, SettingsScreen.vibrateOn);

        menu(6);
        SettingsScreen settings = (SettingsScreen) current();
        // At most six DOWN presses to focus the edit-phrases item.
        for (int i = 0; i < 6 && settings.getFocusedChild() != field(settings, "editPhrasesItem"); i++) key(DOWN);
        key(FIRE);
        assertTrue(current() instanceof QuickPhraseEditor);
        QuickPhraseEditor editor = (QuickPhraseEditor) current();
        assertEquals("编辑 / 返回 on a bar", CommandBar.defaultBarHeight, editor.getBarHeight());
        key(SOFT_L);
        Object shown = null;
        // The text box is shown through Display, so this polls for up to 2 s.
        for (int i = 0; i < 100 && !((shown = Display.getDisplay(app.getMidlet()).getCurrent()) instanceof TextBox); i++) Thread.sleep(20);
        TextBox box = (TextBox) shown;
        box.setString("等我一下");
        // Calls the save command directly, as the user pressing it in the text box.
        editor.commandAction((Command) field(editor, "saveCommand"), box);
        assertEquals("等我一下", SettingsScreen.quickPhrases.elementAt(0));
    }

    @Test
    public void helpFromTheTableMenu() throws Exception {
        login("10001", "1111");
        TableScreen table = enterFirstRoom();
        // Option 7 opens the help screen; DOWN then the right soft key goes back to the table.
        menu(7);
        assertTrue(current() instanceof AboutMenu);
        assertTrue(shows(current(), "举手"));
        key(DOWN);
        key(SOFT_R);
        assertTrue(current() == table);
    }

    @Test
    public void exitFromTheHall() throws Exception {
        login("10001", "1111");
        // Option 3 in the hall asks to exit; the left soft key confirms.
        menu(3);
        assertEquals("是否退出游戏？", popupText());
        key(SOFT_L);
        byte[][] report = DataReader.loadRecords("QQRMS_Report");
        assertTrue("the usage report is kept for the next start", report != null && report[0].length > 2);
        int sent = hall.getReports().size();
        // Restarts without resetApp, so the stored report stays for the new start.
        new AppMIDlet();
        app = GameApp.getApp();
        boot();
        until("the report goes out once the start info is in", new Cond() { public boolean ok() throws Exception { return hall.getReports().size() == sent + 1; } });
    }
}
