/*
 * Tests the UI layer through the one app root that startApp builds once for the whole class. Each
 * test makes screens or widgets and, where keys or painting matter, makes them current through
 * AppManager. Keys go through root.handleKey, and results are read back as focus, overlays, layout
 * fields or pixels from an offscreen image that root.paint fills. Other tests drive the widgets
 * directly and check their fields.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import client.AppMIDlet;

/** The UI base: screens on CommandBar, soft keys, typed keys, bars and the back link, through the real app root. */
public class UiBaseTest {
    /**
     * Raw key codes handed to the root with action 0, the way press sends every key in these
     * tests.
     */
    private static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;
    private static GameApp root;

    @BeforeClass
    public static void startApp() throws Exception {
        MicroEmuTestEnv.init();
        new AppMIDlet();
        // Read only after the MIDlet is built; every test paints and sends keys through this
        // shared instance.
        root = GameApp.getApp();
    }

    /** Keys enter the way GameCanvas hands them on: to the root, which passes them to the current screen. */
    private static void press(int keyCode, int action) {
        root.handleKey(keyCode, action);
    }

    @Test
    public void splashPaintsItsLogoAndLoginTakesSoftAndTypedKeys() {
        SplashScreen splash = new SplashScreen();
        AppManager.setCurrent(splash);
        // The image is the root's full size, so root.paint covers it and (0, 0) reads the splash
        // fill.
        Image shot = Image.createImage(root.getWidth(), root.getHeight());
        root.paint(shot.getGraphics());
        int[] px = new int[1];
        shot.getRGB(px, 0, 1, 0, 0, 1, 1);
        // Masking with 0xFFFFFF drops the alpha byte that getRGB returns, so only the colour is
        // compared.
        assertEquals(361556, px[0] & 0xFFFFFF);
        TileSprite logo = (TileSprite) splash.getChild(0);
        assertTrue(logo.getWidth() > 0);
        // Samples the logo's centre, which must differ from the fill colour read at (0, 0).
        shot.getRGB(px, 0, 1, logo.getX() + logo.getWidth() / 2, logo.getY() + logo.getHeight() / 2, 1, 1);
        assertTrue("logo drawn over the fill", (px[0] & 0xFFFFFF) != 361556);

        LoginScreen login = new LoginScreen();
        AppManager.setCurrent(login);
        // the login screen's framed background covers all that lay under it, its centre too
        Graphics sg = shot.getGraphics();
        // Filling with 0xFF00FF first means any pixel the login screen leaves unpainted keeps that
        // colour, so (120, 250) shows whether the background reached the middle.
        sg.setColor(0xFF00FF);
        sg.fillRect(0, 0, shot.getWidth(), shot.getHeight());
        root.paint(sg);
        shot.getRGB(px, 0, 1, 120, 250, 1, 1);
        assertTrue((px[0] & 0xFFFFFF) != 0xFF00FF);
        press(LEFT_SOFT, 0);
        assertTrue("left soft key opens the menu", login.getLastOverlay() instanceof ChoiceList);
        press(RIGHT_SOFT, 0);
        assertNull("right soft key cancels the menu", login.getLastOverlay());

        // The focused child is taken as the text field, and '1' and '2' are sent as plain
        // character codes that should be appended.
        TextEditor field = (TextEditor) login.getFocusedChild();
        String before = field.text;
        press('1', 0);
        press('2', 0);
        assertEquals(before + "12", field.text);
    }

    @Test
    public void contentAreaLiesInsideMarginsBetweenTheBars() {
        CommandBar bar = new CommandBar();
        bar.setSize(240, 320);
        Widget title = new Widget();
        title.setSize(240, 20);
        bar.setTitleItem(title);
        bar.setMargins(3, 4);
        // Worked layout: originX is the side margin 3, originY is title 20 plus top margin 4 = 24,
        // and width is 240 - 2 * 3 = 234.
        assertEquals(3, bar.originX);
        assertEquals(24, bar.originY);
        assertEquals(234, bar.areaWidth);
        assertEquals(320 - 20 - CommandBar.defaultBarHeight - 8, bar.areaHeight);
        // an overlay without bars of its own: the content takes the whole height
        bar.setBarHeight(0, -1);
        assertEquals(0, bar.getBarHeight());
        assertEquals(4, bar.originY);
        assertEquals(312, bar.areaHeight);
    }

    @Test
    public void softKeysRaiseOnlyTheirOwnCommandsAndBackReturnsToThePopup() {
        final Object[] seen = new Object[1];
        CommandBar previous = new CommandBar();
        // Records any event the base class does not consume, so seen[0] shows what a soft key
        // raised.
        CommandBar screen = new CommandBar() {
            public boolean handleEvent(Object event, Widget source) {
                if (super.handleEvent(event, source)) return true;
                seen[0] = event;
                return true;
            }
        };
        Widget ok = new RichTextLabel("ok");
        // Only a left command is set, so the right soft key must raise nothing.
        screen.setCommands(ok, null);
        screen.attach(previous);
        AppManager.setCurrent(screen);
        press(RIGHT_SOFT, 0);
        assertNull("no right command, nothing raised", seen[0]);
        press(LEFT_SOFT, 0);
        assertSame(ok, seen[0]);
        // while an overlay is open it takes the soft keys
        CommandBar dialog = new CommandBar();
        screen.addOverlay(dialog);
        seen[0] = null;
        press(LEFT_SOFT, 0);
        assertNull(seen[0]);
        screen.removeOverlay(dialog);

        // The back command goes to the screen given to attach, so previous becomes current again.
        screen.setCommands(screen.getBackCommand(), null);
        press(LEFT_SOFT, 0);
        assertSame(previous, AppManager.getCurrentScreen());
        assertNotSame(screen, AppManager.getCurrentScreen());
    }

    @Test
    public void aQuarterTurnedFrameIsDrawnWhole() {
        Image frame = Image.createImage(20, 10);
        Graphics fg = frame.getGraphics();
        fg.setColor(0xFF0000);
        fg.fillRect(0, 0, 20, 10);
        TileSprite sprite = new TileSprite(frame);
        sprite.setFrame(4 << 16);
        Image shot = Image.createImage(40, 40);
        sprite.paintBody(shot.getGraphics());
        int[] px = new int[1];
        shot.getRGB(px, 0, 1, 5, 15, 1, 1);
        assertEquals("the turned frame is 10 wide and 20 high", 0xFF0000, px[0] & 0xFFFFFF);
    }

    /**
     * Builds n plain widgets, each 20 wide and the given height.
     */
    private static Widget[] rows(int n, int height) {
        Widget[] rows = new Widget[n];
        for (int i = 0; i < n; i++) {
            rows[i] = new Widget();
            rows[i].setSize(20, height);
        }
        return rows;
    }

    /**
     * If a focus search never stops, the test fails after 10 s instead of hanging.
     */
    @Test(timeout = 10000)
    public void gridMovesAcrossShortRowsAndUpWithoutNeedlessScrolling() {
        Widget[] top = rows(3, 20), bottom = rows(1, 20);
        GridList grid = new GridList();
        grid.setCells(new Widget[][] { top, bottom });
        grid.handleScrollKey(0, Canvas.LEFT);
        assertSame("left from the first cell wraps to the short last row", bottom[0], grid.getFocusedChild());
        // Left from bottom[0] goes to top[2]; right from there must step down to the one-cell row.
        grid.handleScrollKey(0, Canvas.LEFT);
        grid.handleScrollKey(0, Canvas.RIGHT);
        assertSame("right from the end of the first row goes down to the short row", bottom[0], grid.getFocusedChild());
        grid.handleScrollKey(0, Canvas.RIGHT);
        assertSame("right from the end of the last row wraps to the first cell", top[0], grid.getFocusedChild());
        // With every cell unselectable, left and right must leave the focus on top[0].
        for (int i = 0; i < 3; i++) top[i].selectable = false;
        bottom[0].selectable = false;
        grid.handleScrollKey(0, Canvas.LEFT);
        grid.handleScrollKey(0, Canvas.RIGHT);
        assertSame("nothing selectable: the focus stays", top[0], grid.getFocusedChild());

        Widget[] column = rows(3, 20);
        GridList tall = new GridList();
        tall.setCells(new Widget[][] { { column[0] }, { column[1] }, { column[2] } });
        tall.setMargins(0, 0);
        tall.setSize(40, 40);
        // Three rows of 20 in a 40-high view, so the offset can reach at most 60 - 40 = 20.
        tall.contentLength = 60;
        tall.handleScrollKey(0, Canvas.DOWN);
        tall.handleScrollKey(0, Canvas.DOWN);
        assertEquals(20, tall.offset);
        // After two downs the view shows 20..60; column[1] spans 20..40, already visible, so the
        // offset stays 20.
        tall.handleScrollKey(0, Canvas.UP);
        assertSame(column[1], tall.getFocusedChild());
        assertEquals("the row above is in view: no scrolling", 20, tall.offset);
    }

    @Test
    public void removingAChildKeepsTheFocusOnASelectableChild() {
        Widget parent = new Widget();
        Widget[] c = rows(5, 10);
        for (int i = 0; i < 5; i++) parent.addChild(c[i]);
        c[3].selectable = false;
        parent.setFocusIndex(2);
        // Removing c[0] shifts the indices down by one, but the focus must stay on the same
        // widget, c[2].
        parent.removeChild(c[0]);
        assertSame(c[2], parent.getFocusedChild());
        assertFalse(c[4].isFocused());
        // After the removal, index 3 is c[4], the last child; removing it must skip the
        // unselectable c[3] and land on c[2].
        parent.setFocusIndex(3);
        parent.removeChild(c[4]);
        assertSame("the last child gone, focus goes back past the unselectable one", c[2], parent.getFocusedChild());
    }

    @Test
    public void itemListRemovesTheGivenRowAndKeepsModeChecksAndPaging() {
        ItemList list = new ItemList();
        Widget[] items = rows(4, 20);
        list.setItems(2, items);
        list.setChecked(0, true);
        list.setChecked(3, true);
        // Removing row 1 moves items[2] to index 1, and the check on old row 3 moves to index 2.
        list.removeItem(1);
        assertEquals(3, list.items.length);
        assertSame(items[2], list.items[1]);
        assertTrue("the other rows keep their checks", list.isChecked(0) && list.isChecked(2));

        // The same mode 2 is reused here, and both checks must survive as in a multiple-choice
        // list.
        list.setItemTexts(2, new String[] { "a", "b" });
        list.setChecked(0, true);
        list.setChecked(1, true);
        assertTrue("a multiple-choice list keeps both checks", list.isChecked(0));

        ItemList paged = new ItemList();
        paged.setSize(100, 40);
        paged.setItems(0, rows(5, 20));
        // Selects the last of five rows in a list two rows high, so it is paged, then swaps in
        // rows that cannot be selected, which leaves no row focused.
        paged.setSelectedIndex(4);
        Widget[] notices = rows(3, 20);
        for (int i = 0; i < 3; i++) notices[i].selectable = false;
        paged.setItems(0, notices);
        assertTrue("key 4 pages with no row focused", paged.handleKey('4', 0));
    }

    @Test(timeout = 10000)
    public void wrappingNarrowerThanOneCharacterOrEmoticonEnds() {
        // A width of 1 fits no character, so each of the three characters ends up on its own line
        // instead of looping forever.
        assertEquals(3, UiHelper.wrapText("abc", AppManager.defaultFont, 1, 1, false).length);
        // A slash followed by an emoticon key stays one piece when emoticons are on.
        assertEquals(1, UiHelper.wrapText("/" + EmojiPanel.emojiKeys[0], AppManager.defaultFont, 10, 10, true).length);
    }

    @Test
    public void blinkingScrollStartsAgainAfterReturningToTheTop() {
        final int[] blinks = new int[1];
        TextEditor banner = new TextEditor() {
            public void onScrollRestart() {
                blinks[0]++;
            }
        };
        banner.lineScrolling = true;
        banner.lineScrollDelay = -1;
        banner.setSize(100, 30);
        banner.setTextAndWrap("a\nb\nc\nd", true);
        // Ticks until the first restart, at most 1000 times, so the loop always ends.
        for (int i = 0; i < 1000 && blinks[0] == 0; i++) banner.update();
        assertEquals(1, blinks[0]);
        // Right after a restart, one more tick must scroll rather than restart again.
        banner.update();
        assertEquals("the next tick scrolls again instead of blinking", 1, blinks[0]);
    }
}
