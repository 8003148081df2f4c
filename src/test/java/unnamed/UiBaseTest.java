package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import client.AppMIDlet;

/** The UI base: screens on CommandBar, soft keys, typed keys, bars and the back link, through the real app root. */
public class UiBaseTest {
    private static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;
    private static GameApp root;

    @BeforeClass
    public static void startApp() throws Exception {
        MicroEmuTestEnv.init();
        new AppMIDlet();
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
        Image shot = Image.createImage(root.getWidth2(), root.getHeight2());
        root.paint(shot.getGraphics());
        int[] px = new int[1];
        shot.getRGB(px, 0, 1, 0, 0, 1, 1);
        assertEquals(361556, px[0] & 0xFFFFFF);
        TileSprite logo = (TileSprite) splash.getChild(0);
        assertTrue(logo.getWidth2() > 0);
        shot.getRGB(px, 0, 1, logo.getX() + logo.getWidth2() / 2, logo.getY() + logo.getHeight2() / 2, 1, 1);
        assertTrue("logo drawn over the fill", (px[0] & 0xFFFFFF) != 361556);

        LoginScreen login = new LoginScreen();
        AppManager.setCurrent(login);
        // the login screen's framed background covers all that lay under it, its centre too
        Graphics sg = shot.getGraphics();
        sg.setColor(0xFF00FF);
        sg.fillRect(0, 0, shot.getWidth(), shot.getHeight());
        root.paint(sg);
        shot.getRGB(px, 0, 1, 120, 250, 1, 1);
        assertTrue((px[0] & 0xFFFFFF) != 0xFF00FF);
        press(LEFT_SOFT, 0);
        assertTrue("left soft key opens the menu", login.getLastOverlay() instanceof ChoiceList);
        press(RIGHT_SOFT, 0);
        assertNull("right soft key cancels the menu", login.getLastOverlay());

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
        CommandBar screen = new CommandBar() {
            public boolean handleEvent(Object event, Widget source) {
                if (super.handleEvent(event, source)) return true;
                seen[0] = event;
                return true;
            }
        };
        Widget ok = new RichTextLabel("ok");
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
}
