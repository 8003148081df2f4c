package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import client.AppMIDlet;
import standin.HallServer;

/** The HTTP layer (CacheStore, GameHall) against the hall stand-in, reached through the JVM proxy setting. */
public class HallTest {
    private static final String HALL = "http://hall.portal.example/minigamehall/";
    private static HallServer hall;

    @BeforeClass
    public static void startHall() throws Exception {
        // The emulator must be up before any client or MIDP class is used.
        MicroEmuTestEnv.init();
        // Port 0 leaves the choice of port open; getPort reads back the bound one for the proxy
        // setting.
        hall = new HallServer(0);
        hall.setGamePort(14030);
        hall.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(hall.getPort()));
    }

    @AfterClass
    public static void stopHall() {
        hall.stop();
    }

    /** a fresh client: empty record stores, stored versions and hall URL as after install */
    @Before
    public void freshClient() throws Exception {
        // Clears the in-memory record stores, so stored servers, versions and downloaded files
        // from an earlier test are gone.
        MicroEmuTestEnv.clearRecordStores();
        // actionCodes is a private static, cleared by reflection so no codes from an earlier sync
        // carry over.
        Field codes = RoomProtocol.class.getDeclaredField("actionCodes");
        codes.setAccessible(true);
        codes.set(null, null);
        // Both URLs start at the install value ending in "m"; the sync test checks that they move
        // to ".../hall".
        GameHall.gameUrl = GameHall.defaultUrl = HALL + "m";
        // The sync test checks that this id is replaced by one starting with "SI".
        GameHall.deviceId = "0000000";
        TableScreen.serverPhrases = null;
        // A new MIDlet per test gives the app reached through GameApp.getApp() a fresh start.
        new AppMIDlet();
    }

    /** runs splash frames 1..8 (load state, open the hall queue, send request 11), then UI ticks until done */
    private static void splashThenTicks(Done done) throws Exception {
        SplashScreen splash = new SplashScreen();
        GameApp.setCurrent(splash);
        for (int i = 0; i < 8; i++) {
            splash.update();
        }
        // At most 200 ticks 25 ms apart, about 5 s; a timeout does not fail here, the assertions
        // after the call do.
        for (int i = 0; i < 200 && !done.done(); i++) {
            GameApp.getApp().update();
            Thread.sleep(25);
        }
    }

    interface Done {
        boolean done() throws Exception;
    }

    /**
     * Returns the list kept in the first record of the server-list store, or null while that store
     * is missing or empty, which lets it serve as a done condition.
     */
    private static String[] storedServers() throws Exception {
        byte[][] records = DataReader.loadRecords("QQRMS_ServerList");
        if (records == null || records.length == 0) {
            return null;
        }
        return (String[]) ResourceTable.readArray(new DataInputStream(new ByteArrayInputStream(records[0])), -1, 0);
    }

    @Test
    public void splashSyncStoresServerListAndHallUrl() throws Exception {
        // Waits until the sync has written the server list, the last thing these assertions need.
        splashThenTicks(new Done() {
            public boolean done() throws Exception {
                return storedServers() != null;
            }
        });
        // The first request, number 11, goes to the install URL ending in "m".
        assertTrue(hall.getReceived().contains("POST hall.portal.example/minigamehall/m 11"));
        assertArrayEquals(new String[] { "127.0.0.1:14030;255" }, storedServers());
        assertEquals(HALL + "hall", GameHall.gameUrl);
        assertEquals(HALL + "hall", GameHall.defaultUrl);
        // the blank device id is replaced by the one the hall handed out
        assertTrue(GameHall.deviceId.startsWith("SI"));
    }

    @Test
    public void roomListAndPhrasesArriveFromTheNewHall() throws Exception {
        // An empty list, so the done condition waits for rooms from this sync and not for rooms
        // left over from before.
        RoomList.setRooms(new Vector());
        splashThenTicks(new Done() {
            public boolean done() {
                return RoomList.getRooms().size() > 0 && TableScreen.serverPhrases != null;
            }
        });
        // Requests 6 and 9 go to the URL the sync handed out, ".../hall", not to ".../m".
        assertTrue(hall.getReceived().contains("POST hall.portal.example/minigamehall/hall 6"));
        assertTrue(hall.getReceived().contains("POST hall.portal.example/minigamehall/hall 9"));
        Vector rooms = RoomList.getRooms();
        assertEquals(3, rooms.size());
        assertEquals("新手场", ((ConnectionParams) rooms.elementAt(0)).label);
        assertEquals("底注10", ((ConnectionParams) rooms.elementAt(0)).prefix);
        assertEquals(4, TableScreen.serverPhrases.length);
        assertEquals("快点吧，我等到花儿都谢了", TableScreen.serverPhrases[0]);
    }

    @Test
    public void usageReportIsPostedToTheHall() throws Exception {
        GameApp.getApp().createHall();
        int before = hall.getReports().size();
        RoomProtocol.sendUsageReport("|1002|c0|0000|");
        for (int i = 0; i < 100 && hall.getReports().size() == before; i++) {
            Thread.sleep(25);
        }
        assertEquals("|1002|c0|0000|", hall.getReports().get(before));
    }

    @Test
    public void badgeSheetIsListedThenDownloadedAndStored() throws Exception {
        // Cleared by reflection, so entries cached by an earlier test do not stand in for the list
        // request.
        Field cache = EventDispatcher.class.getDeclaredField("cachedEntries");
        cache.setAccessible(true);
        cache.set(null, null);
        GameApp.setCurrent(new SplashScreen());
        GameApp.getApp().createHall();
        // One id with the file name glory.png.
        EventDispatcher.configure(new int[] { 4 }, new String[] { "glory.png" }, null);
        // The download task runs on its own thread while the test thread ticks the app, for at
        // most about 5 s or until the task ends.
        Thread task = new Thread(new EventDispatcher(null));
        task.start();
        for (int i = 0; i < 200 && task.isAlive(); i++) {
            GameApp.getApp().update();
            Thread.sleep(25);
        }
        assertTrue(hall.getReceived().contains("GET hall.portal.example/minigamehall/res/glory.png"));
        // The sheet is stored under its name with "V1_0" appended; the stored bytes must decode as
        // an image.
        byte[] png = DataReader.loadRecords("glory.pngV1_0")[0];
        Image sheet = Image.createImage(png, 0, png.length);
        // The sheet is two badges wide.
        assertEquals(2 * HallServer.BADGE_SIZE, sheet.getWidth());
    }

    @Test
    public void resourceListForFourIdsReleasesTheDownloadTask() throws Exception {
        // Four ids are configured, and the reply below lists four records.
        EventDispatcher.configure(new int[] { 1, 2, 3, 4 }, new String[] { "/local.png" }, null);
        Vector list = new Vector();
        for (int i = 0; i < 4; i++) {
            list.addElement(new SaveRecord());
        }
        DataWriter out = new DataWriter();
        // The reply body is a vector of four empty records written at tag 0, as the client's own
        // writer lays it out.
        out.writeVector(list, 0);
        Token reply = new Token();
        reply.data = out.toByteArray();
        // The reply is handed in before the task starts, so the task must find the list already
        // there.
        EventDispatcher.handleResponse(reply);
        Thread task = new Thread(new EventDispatcher(null));
        task.start();
        // A 2 s bound, so a task that never ends fails the test instead of hanging it.
        task.join(2000);
        assertFalse(task.isAlive());
    }

    /** records what the queue hands to its listener */
    static final class Recorder implements PairListener {
        final Vector events = new Vector();
        HttpMessage reply;
        /**
         * The value acceptsError returns; when it is false no onError follows, so acceptsError
         * itself wakes any waiter.
         */
        boolean handle = true;

        public synchronized void onResponse(HttpMessage req, HttpMessage resp) {
            reply = resp;
            events.addElement("swap");
            notifyAll();
        }

        public synchronized void onError(HttpMessage req, HttpMessage resp) {
            reply = resp;
            events.addElement("move " + resp.errorText);
            notifyAll();
        }

        public synchronized boolean acceptsError(HttpMessage req, HttpMessage resp, int code) {
            events.addElement("drop " + code);
            if (!handle) {
                notifyAll();
            }
            return handle;
        }

        /**
         * Waits in 100 ms steps until count events have come or 5 s have passed; it does not fail
         * on timeout, the caller's assertions do.
         */
        synchronized void await(int count) throws InterruptedException {
            long end = System.currentTimeMillis() + 5000;
            while (events.size() < count && System.currentTimeMillis() < end) {
                wait(100);
            }
        }
    }

    /**
     * Builds a request with the recorder as its listener; a non-null form turns it into a UTF-8
     * form-encoded POST. It checks that send returns the request's own id, then waits for the
     * first event.
     */
    private static Recorder fetch(CacheStore store, String url, String form, boolean handle) throws Exception {
        Recorder rec = new Recorder();
        rec.handle = handle;
        HttpMessage req = new HttpMessage(url, form == null ? null : form.getBytes("UTF-8"), rec);
        if (form != null) {
            req.method = "POST";
            req.setHeader("Content-Type", "application/x-www-form-urlencoded");
        }
        req.priority = 5;
        int id = store.send(req);
        assertEquals(id, req.requestId);
        rec.await(1);
        return rec;
    }

    @Test
    public void failuresAskOnDropThenGoToOnMove() throws Exception {
        // Opened before any send; closed at the end of the test.
        CacheStore store = new CacheStore(0, 0);
        store.open();
        // nobody listens on port 1: no proxy for 127.0.0.1
        Recorder refused = fetch(store, "http://127.0.0.1:1/x", null, true);
        // A refused connection gives two events: acceptsError with code 1, then onError with an
        // error text.
        refused.await(2);
        assertEquals("drop 1", refused.events.elementAt(0));
        assertTrue(((String) refused.events.elementAt(1)).startsWith("move "));
        assertNotNull(refused.reply.errorText);
        // any page is over a 0 KB limit
        Recorder big = fetch(store, "http://portal.example/index.wml", null, true);
        big.await(2);
        // An over-size page gives code 2, then onError with the fixed limit message.
        assertEquals("drop 2", big.events.elementAt(0));
        assertEquals("move the package is over max limit", big.events.elementAt(1));
        // a listener that does not handle the error gets no onError
        Recorder unhandled = fetch(store, "http://portal.example/index.wml", null, false);
        // A declined error gives nothing to wake await, so a fixed sleep gives time for any late
        // onError.
        Thread.sleep(300);
        assertEquals(1, unhandled.events.size());
        store.close();
    }

    @Test
    public void versionOneRequestsWaitForTheLowPriorityWorkerWithoutHoldingTheQueue() throws Exception {
        String page = "http://portal.example/index.wml";
        // Unlike the store above, this one is built with 1 and 20.
        CacheStore store = new CacheStore(1, 20);
        store.open();
        // requests are priority 1 unless set: the low-priority worker takes one the server holds
        ServerSocket silent = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        // Bounds the accept call below to 1 s.
        silent.setSoTimeout(1000);
        // A null listener: only the worker's behaviour is observed.
        store.send(new HttpMessage("http://127.0.0.1:" + silent.getLocalPort() + "/", null, null));
        Thread.sleep(500);
        // Accepting and closing the held connection releases the low-priority worker.
        silent.accept().close();
        silent.close();
        Thread.sleep(300);
        // it waits again after the normal-priority worker, which leaves the next one to it
        Recorder served = new Recorder();
        store.send(new HttpMessage(page, null, served));
        served.await(1);
        assertEquals(1, served.events.size());
        // A second silent socket is never accepted; it holds the low-priority worker until it is
        // closed below.
        silent = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        store.send(new HttpMessage("http://127.0.0.1:" + silent.getLocalPort() + "/", null, null));
        Thread.sleep(500);
        store.send(new HttpMessage(page, null, null));
        Thread.sleep(100);
        // while the normal-priority worker leaves that one queued, queueing is not held up
        long start = System.currentTimeMillis();
        // A send while a request sits waiting for the held worker must return within 150 ms.
        store.send(new HttpMessage(page, null, null));
        assertTrue(System.currentTimeMillis() - start < 150);
        // Closing the socket frees the held worker before the store is closed.
        silent.close();
        store.close();
    }
}
