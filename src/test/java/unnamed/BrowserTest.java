/*
 * JUnit tests that drive the WML browser over real HTTP to a local HallServer, plus direct tests
 * of the URL, date, cookie and table helpers. The server and the proxy properties are set up once
 * per class. Each test gets a new CacheStore, GameWrapper and Sink, and draws into an off-screen
 * 176 by 200 image. Page loads end in await, which polls the status the engine reports to the
 * Sink. Assertions read the page tree through reflection and count the request lines the server
 * logged.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.HallServer;

/** The built-in WML browser against the hall stand-in's pages, reached through the JVM proxy setting. */
public class BrowserTest {
    private static HallServer hall;
    /**
     * Key codes for the up, down and fire game actions, looked up once so presses match the
     * device's key mapping.
     */
    private static int up, down, fire;

    private CacheStore cache;
    private GameWrapper view;
    private Sink sink;
    private Graphics g;

    /** Does what BrowserScreen does with the engine's calls, and records them. */
    static final class Sink implements EntrySink {
        WapBrowser engine;
        /**
         * volatile, so the polling loop in await sees a value set from any thread.
         */
        volatile int status;
        String boxText, opened;
        int boxMax;
        boolean boxPasswd;
        public void setStatus(int index) { status = index; }
        /**
         * Requests are fed straight back into the engine, so following a link loads the page in
         * place.
         */
        public void openRequest(HttpMessage request) { engine.loadRequest(request, false); }
        public void requestRepaint() { }
        /**
         * Records the arguments instead of showing a text box; tests then type with submitInput.
         */
        public void showTextInput(String prompt, String text, boolean passwd, int maxLen) { boxText = text; boxMax = maxLen; boxPasswd = passwd; }
        /**
         * Records the URL without loading it.
         */
        public void openExternal(String url) { opened = url; }
    }

    @BeforeClass
    public static void startHall() throws Exception {
        MicroEmuTestEnv.init();
        hall = new HallServer(0);
        hall.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        // The proxy port is the one the server reports after starting, so every HTTP connection
        // goes to it whatever host the URL names.
        System.setProperty("http.proxyPort", String.valueOf(hall.getPort()));
        Canvas keys = new KeyCanvas();
        up = keys.getKeyCode(Canvas.UP);
        down = keys.getKeyCode(Canvas.DOWN);
        fire = keys.getKeyCode(Canvas.FIRE);
    }

    @AfterClass
    public static void stopHall() {
        hall.stop();
        // Cleared so other test classes connect directly.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    @Before
    public void openBrowser() {
        cache = new CacheStore(3, 20);
        cache.open();
        sink = new Sink();
        view = new GameWrapper((short) 0, (short) 0, (short) 176, (short) 200, sink, null, 2, 4, cache);
        // Lets the Sink pass requests back to this view's engine.
        sink.engine = view.engine;
        view.applySettings(new ColorSettings());
        // Same size as the view, so paint lays the page out at the tested width.
        g = Image.createImage(176, 200).getGraphics();
    }

    @After
    public void closeBrowser() {
        cache.close();
    }

    /** Runs the action and waits until the engine reports the page done (status 56). */
    private void await(Runnable action) throws Exception {
        // Reset first, so a 56 left by the previous page cannot end the wait at once.
        sink.status = 0;
        action.run();
        long end = System.currentTimeMillis() + 10000;
        // Waits for up to 10 seconds, then fails with the last status.
        while (sink.status != 56 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals("page done", 56, sink.status);
        view.paint(g);
    }

    private void open(final String url) throws Exception {
        await(new Runnable() { public void run() { view.loadData(url, null, "G7"); } });
    }

    private void press(int key) {
        view.handleKey(key);
        view.paint(g);
    }

    private void follow(int key) throws Exception {
        final int k = key;
        await(new Runnable() { public void run() { view.handleKey(k); } });
    }

    private String title() {
        return view.getPageInfo().text;
    }

    /** All text of the current page. */
    private String text() throws Exception {
        Field f = WapBrowser.class.getDeclaredField("page");
        f.setAccessible(true);
        StringBuffer out = new StringBuffer();
        // Labels are appended depth-first with a '|' after each, for example "Cost $5
        // |now|A|B|OK|".
        collect(((Session) f.get(view.engine)).root, out);
        return out.toString();
    }

    private static void collect(TreeNode node, StringBuffer out) {
        for (int i = 0; i < node.childCount(); i++) {
            TreeNode child = node.getChild(i);
            if (child.kind == 218) {
                out.append(((NamedNode) child).label).append('|');
            }
            collect(child, out);
        }
    }

    private int received(String line) {
        int n = 0;
        // Counts exact matches only, such as "GET portal.example/logo.png".
        for (String s : hall.getReceived()) {
            if (s.equals(line)) {
                n++;
            }
        }
        return n;
    }

    /**
     * An application with no behaviour, just so GameApp can be built.
     */
    static final class Host extends MIDlet {
        protected void startApp() { }
        protected void pauseApp() { }
        protected void destroyApp(boolean unconditional) { }
    }

    @Test
    public void openLinkShowsThePageAndCloseGoesBack() throws Exception {
        AppManager.setInstance(new GameApp(new Host()));
        CommandBar before = new CommandBar();
        AppManager.setCurrent(before);
        GameState.serverUrl = "G8";
        // The count before opening the page, so a later rise shows a fresh fetch of the image.
        int images = received("GET portal.example/logo.png");
        GameApp.openLink("http://portal.example/i/214/@{MGHALLGID}");
        BrowserScreen screen = (BrowserScreen) AppManager.getCurrentScreen();
        long end = System.currentTimeMillis() + 10000;
        while (!"Stand-in portal".equals(screen.browser.getPageInfo().text) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals("Stand-in portal", screen.browser.getPageInfo().text);
        // The path ends in G8, the value just put in GameState.serverUrl, in place of the @{...}
        // placeholder.
        assertTrue(received("GET portal.example/i/214/G8") > 0);
        // then the page's image (status 55 until it is in)
        while (received("GET portal.example/logo.png") == images && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(received("GET portal.example/logo.png") > images);
        // right soft key: close
        screen.handleKey(-7, 0);
        assertSame(before, AppManager.getCurrentScreen());
    }

    @Test
    public void followsTheFocusedLink() throws Exception {
        open("http://portal.example/index.wml");
        // The first link has the focus when the page opens, so fire follows it; one down reaches
        // the second link.
        follow(fire);
        assertEquals("Page 2", title());
        press(down);
        follow(fire);
        assertEquals("Form", title());
    }

    @Test
    public void sendsTheCookieTheLastPageSet() throws Exception {
        open("http://portal.example/index.wml");
        String home = text();
        int at = home.indexOf("Session S");
        // at + 8 skips "Session ", so the id starts at its first letter and ends at the next
        // space.
        String sid = home.substring(at + 8, home.indexOf(' ', at + 8));
        follow(fire);
        assertTrue(text(), text().contains("Cookie received: sid=" + sid + "|"));
    }

    /** Types into the input, picks the second colour, then fires the n-th anchor after the select. */
    private void fillForm(int anchor) throws Exception {
        open("http://portal.example/form.wml");
        // Fire on the focused input opens the text box; the sink shows it was opened empty with a
        // limit of 20.
        press(fire);
        assertEquals("", sink.boxText);
        assertEquals(20, sink.boxMax);
        // The echoed result reads "bob smith", without the outer spaces.
        view.engine.submitInput(" bob smith ");
        press(down);
        // Down moves to the select; the first fire opens it, down moves to the next option and the
        // second fire closes it.
        press(fire);
        press(down);
        press(fire);
        for (int i = 0; i < anchor; i++) {
            press(down);
        }
        follow(fire);
    }

    @Test
    public void postsTheForm() throws Exception {
        // The first anchor after the select posts the form, and the second one submits it with
        // GET.
        fillForm(1);
        assertEquals("Received", title());
        assertTrue(text(), text().contains("Method: POST|nick = bob smith|colour = blue|fixed = a b&c|"));
    }

    @Test
    public void getsTheForm() throws Exception {
        fillForm(2);
        assertTrue(text(), text().contains("Method: GET|nick = bob smith|colour = blue|"));
    }

    @Test
    public void getFormKeepsTheQueryOfItsTarget() throws Exception {
        open("http://portal.example/search.wml");
        press(fire);
        view.engine.submitInput("cat");
        press(down);
        follow(fire);
        // The query already in the form's target is kept alongside the typed field.
        assertTrue(text(), text().contains("from = search|q = cat|"));
    }

    @Test
    public void goesBackForwardAndRefreshes() throws Exception {
        open("http://portal.example/index.wml");
        follow(fire);
        // A page reached by following a link has nothing ahead of it.
        assertFalse(view.canGoForward());
        await(new Runnable() { public void run() { assertTrue(view.goBack()); } });
        assertEquals("Stand-in portal", title());
        assertTrue(view.canGoForward());
        await(new Runnable() { public void run() { assertTrue(view.goForward()); } });
        assertEquals("Page 2", title());
        int before = received("GET portal.example/page2.wml");
        await(new Runnable() { public void run() { view.refreshPage(); } });
        // Exactly one new request shows that refresh fetches the page again rather than reusing a
        // stored copy.
        assertEquals(before + 1, received("GET portal.example/page2.wml"));
        assertEquals("Page 2", title());
        // the anchor holding <prev/> goes back too
        follow(fire);
        assertEquals("Stand-in portal", title());
    }

    @Test
    public void resolvesDotDotLinksBelowTheHost() {
        // Each .. removes one directory of the base path, counted from the directory holding the
        // page.
        assertEquals("http://h/a/x.wml", UrlUtil.resolveUrl("../x.wml", (short) 0, "http://h/a/b/c.wml"));
        assertEquals("http://h/x.wml", UrlUtil.resolveUrl("../../x.wml", (short) 0, "http://h/a/c.wml"));
    }

    @Test
    public void parsesTheDeckIntoThePageModel() throws Exception {
        open("http://portal.example/index.wml");
        Field f = WapBrowser.class.getDeclaredField("documentView");
        f.setAccessible(true);
        DocumentView doc = (DocumentView) f.get(view.engine);
        // Set before load, since the session takes its url from the view.
        doc.url = "http://h/d.wml";
        doc.load("<?xml version=\"1.0\"?><!-- note --><wml><head><meta name=\"a\" content=\"b\"/></head>"
                + "<card id=\"c\" title=\"T &amp; U\" ontimer=\"/t.wml\"><timer value=\"30\"/>"
                + "<onevent type=\"onenterforward\"><go href=\"/e.wml\"/></onevent>"
                + "<p>Cost $$5 <b>now</b><select name=\"s\" value=\"b\"><option value=\"a\">A</option>"
                + "<option value=\"b\">B</option></select><do type=\"accept\" label=\"OK\"><go href=\"/x\"/></do></p></card>"
                + "<card id=\"two\"><p><a href=\"/hidden\">hidden</a></p></card></wml>");
        Field p = WapBrowser.class.getDeclaredField("page");
        p.setAccessible(true);
        Session s = (Session) p.get(view.engine);
        assertEquals("T & U", s.cardTitle);
        assertEquals("http://h/d.wml", s.url);
        // Only the first card's text appears: the comment, the head and the second card give
        // nothing, and "$$" comes out as a single "$".
        assertEquals("Cost $5 |now|A|B|OK|", text());
        assertEquals("30", ((NamedItem) s.timers.getElement(0)).text);
        assertEquals("/t.wml", ((LinkInfo) s.events.getElement(0)).onTimerUrl);
        assertEquals("onenterforward", ((EventNode) s.events.getElement(1)).type);
        SelectNode select = (SelectNode) s.inputs.getElement(0);
        // The select's value attribute b preselects the second option, index 1.
        assertEquals(1, select.selectedIndex);
        assertEquals(2, s.focusableNodes.size());
        assertNotNull(s.focus);
        // The first focusable node on the page, the select, starts with the focus.
        assertEquals(216, s.focus.kind);
    }

    @Test
    public void downScrollsToLinksBelowTheScreenBeforeFocusingThem() throws Exception {
        open("http://portal.example/index.wml");
        Field f = WapBrowser.class.getDeclaredField("documentView");
        f.setAccessible(true);
        DocumentView doc = (DocumentView) f.get(view.engine);
        StringBuffer page = new StringBuffer("<wml><card title=\"Long\"><p>");
        for (int i = 0; i < 40; i++) {
            page.append("line ").append(i).append("<br/>");
        }
        page.append("<a href=\"/end\">end</a></p></card></wml>");
        doc.url = "http://h/long.wml";
        doc.load(page.toString());
        Field p = WapBrowser.class.getDeclaredField("page");
        p.setAccessible(true);
        Session s = (Session) p.get(view.engine);
        view.paint(g);
        // The only link sits below 40 lines, so a new page starts with no focus.
        assertEquals(-1, s.focusIndex);
        press(down);
        // The first down scrolls the page rather than jumping to the link.
        assertEquals(-1, s.focusIndex);
        for (int i = 0; i < 20 && s.focusIndex < 0; i++) {
            press(down);
        }
        assertEquals(0, s.focusIndex);
        press(up);
        // Up finds no earlier node, so it scrolls back and the link, now off screen, loses the
        // focus.
        assertEquals(-1, s.focusIndex);
    }

    @Test
    public void passwordInputOpensAMaskedBoxAndScreenStartIsRetried() throws Exception {
        open("http://portal.example/index.wml");
        Field f = WapBrowser.class.getDeclaredField("documentView");
        f.setAccessible(true);
        ((DocumentView) f.get(view.engine)).load("<wml><card><p><input name=\"pw\" type=\"password\"/></p></card></wml>");
        press(fire);
        assertTrue(sink.boxPasswd);
        // a start that fails (no application yet) is tried again on the next call
        AppManager.setInstance(null);
        BrowserScreen screen = new BrowserScreen();
        screen.initBrowser();
        AppManager.setInstance(new GameApp(new Host()));
        screen.initBrowser();
        assertNotNull(screen.browser);
        screen.showTextInput("", "", true, 8);
        Field box = BrowserScreen.class.getDeclaredField("inputBox");
        box.setAccessible(true);
        // Only the password bit of the box's constraints is compared.
        assertEquals(TextField.PASSWORD, ((TextBox) box.get(screen)).getConstraints() & TextField.PASSWORD);
    }

    @Test
    public void downloadLinkIsOpenedWithoutFetchingIt() throws Exception {
        view.engine.loadRequest(new HttpMessage("http://portal.example/game.jar", null, view.engine), false);
        // The URL goes to openExternal straight away.
        assertEquals("http://portal.example/game.jar", sink.opened);
        // Gives any request time to reach the server before it is counted.
        Thread.sleep(500);
        assertEquals(0, received("GET portal.example/game.jar"));
    }

    @Test
    public void parsesHeaderDates() {
        long t = 784147777L; // Sun, 06 Nov 1994 18:49:37 GMT
        // parseDate returns milliseconds. The same instant is written in three text forms, and a
        // plain number is read as milliseconds.
        assertEquals(t, HttpHeaderParser.parseDate("Sun, 06 Nov 1994 18:49:37 GMT") / 1000);
        assertEquals(t, HttpHeaderParser.parseDate("Sun Nov  6 18:49:37 1994") / 1000);
        assertEquals(t, HttpHeaderParser.parseDate("1994.11.06T18:49:37 GMT") / 1000);
        assertEquals(t * 1000, HttpHeaderParser.parseDate("784147777000"));
    }

    @Test
    public void cookiesAreJoinedKeptToTheirDomainAndOverwrittenAfterALoad() throws Exception {
        String live = "; expires=Fri, 31-Dec-2037 23:59:59 GMT";
        CookieStore cookies = new CookieStore();
        cookies.storeCookie("http://c.example/", "a=1" + live, false);
        cookies.storeCookie("http://c.example/", "b=2" + live, false);
        cookies.storeCookie("http://c.example/", "x=1; domain=other.example", false);
        // The cookie with another domain is not sent to either host; the joined header may list a
        // and b in either order.
        String header = cookies.getCookieHeader("http://c.example/", true);
        assertTrue(header, header.equals("a=1; b=2") || header.equals("b=2; a=1"));
        assertEquals(null, cookies.getCookieHeader("http://other.example/", true));
        CookieStore loaded = new CookieStore();
        RecordStore rs = RecordStore.openRecordStore("cookie_rms", false);
        int records = rs.getNumRecords();
        loaded.storeCookie("http://c.example/", "a=3" + live, false);
        // Storing a new value for an existing name after loading from the record store keeps the
        // record count the same, so the record is replaced, not added.
        assertEquals(records, rs.getNumRecords());
        rs.closeRecordStore();
    }

    @Test
    public void lruTableStaysWithinItsLimit() {
        LruHashtable table = new LruHashtable(5);
        int found = 0;
        for (int i = 0; i < 40; i++) {
            table.put(new Integer(i % 2 == 0 ? i : 5 * i), "v"); // odd keys share bucket 0
        }
        for (int i = 0; i < 40; i++) {
            // Looks up all 40 keys again; the assertion keeps the survivors to 3, below the 5
            // passed to the constructor.
            found += table.get(new Integer(i % 2 == 0 ? i : 5 * i)) != null ? 1 : 0;
        }
        assertTrue("entries kept: " + found, found <= 3);
    }
}
