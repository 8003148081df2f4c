package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base of every screen and dialog: an optional title bar on top, a command bar at the bottom with
 * the left, right and centre soft-key commands, margins, and the content area that lies inside
 * the margins between the two bars. The soft keys become handleEvent(command, this) calls.
 */
public class CommandBar extends Widget {

    /**
     * Bottom bar height of a screen that sets none, and of an owner that is not a CommandBar.
     */
    public static int defaultBarHeight = 30;

    /**
     * Top and bottom gradient colours used when setColors gets null.
     */
    private static final int[] DEFAULT_COLORS = { 0x2E5E9E, 0x0B2A55 };

    /**
     * Content area: inside the margins and between the title bar and the command bar.
     */
    public int originX, originY, areaWidth, areaHeight;
    public int marginX, marginY, borderWidth;
    public int topBarHeight, bottomBarHeight = defaultBarHeight;
    public int barStyle, barHeightMode, commandIndex, style;
    public boolean showTitle = true, needsLayout, keepFocus, fixedLayout, modal;
    public Widget titleItem, leftCommand, rightCommand, centerCommand, backCommand;
    private Widget previousScreen, focusTarget;
    /**
     * Set by setBarHeight(top, 0): no bar until the screen has a left or right soft-key command
     * of its own (a list that is a whole screen); an embedded list never gets one.
     */
    private boolean barForCommands;

    public CommandBar() {
        // The bar matches this object by identity, so a screen must pass getBackCommand() itself
        // to setCommands for back to work.
        backCommand = new RichTextLabel("\u8fd4\u56de");
        setColors(null);
        // Runs before any size is set: with width and height 0 and the 30-pixel bar, areaWidth is
        // 0 and areaHeight is -30 until setSize.
        layout();
    }

    public void setSize(int w, int h) {
        super.setSize(w, h);
        layout();
    }

    public final void setMargins(int marginX, int marginY) {
        this.marginX = marginX;
        this.marginY = marginY;
        layout();
    }

    /**
     * A negative height means no bar of its own; the commands of such an overlay show on the bar
     * of the screen it lies over. A bottom height of 0 means a bar of the default height once a
     * left or right command is set, and none before (see setCommands).
     */
    public final void setBarHeight(int top, int bottom) {
        // Negative values clamp to 0. Only an exact 0 for bottom turns on barForCommands; a
        // negative bottom leaves no bar ever, which getCommandSource treats as an overlay sharing
        // its screen's bar.
        topBarHeight = top < 0 ? 0 : top;
        bottomBarHeight = bottom < 0 ? 0 : bottom;
        barForCommands = bottom == 0;
        layout();
    }

    public final int getBarHeight() {
        return bottomBarHeight;
    }

    /**
     * The area is worked out again on entry, so a showTitle set after the caption counts.
     */
    public void enterAll() {
        layout();
        super.enterAll();
    }

    private void layout() {
        int top = showTitle ? topBarHeight : 0;
        originX = marginX + borderWidth;
        originY = top + marginY + borderWidth;
        // The horizontal margin is the same on both sides. Example: width 240, height 320, margins
        // 4, no border, title 20 and bar 30 give originX 4, areaWidth 232, originY 24 and
        // areaHeight 262.
        areaWidth = width - 2 * originX;
        areaHeight = height - top - bottomBarHeight - 2 * (marginY + borderWidth);
    }

    public final void setTitleItem(Widget item) {
        titleItem = item;
        // A title item replaces any top height given to setBarHeight.
        topBarHeight = item != null ? item.getHeight() : 0;
        layout();
    }

    /**
     * Title made of an icon (an Image or a TileSprite) and a text; with neither, the title is
     * removed.
     */
    public final void setCaption(Object icon, String text) {
        if (icon == null && text == null) {
            setTitleItem(null);
            return;
        }
        Widget caption = new Widget();
        int x = 4;
        // The title is at least a font height plus 6 pixels tall, and at least the icon's height
        // plus 2 pixels above and below it.
        int h = AppManager.defaultFont.getHeight() + 6;
        // icon must be an Image or a Widget; any other type fails this cast.
        Widget iconItem = icon instanceof Image ? new TileSprite((Image) icon) : (Widget) icon;
        if (iconItem != null) {
            h = Math.max(h, iconItem.getHeight() + 4);
            caption.addChild(iconItem);
        }
        RichTextLabel label = null;
        if (text != null) {
            label = new RichTextLabel(text);
            label.selectable = false;
            label.textColor = 0xFFFFFF;
            caption.addChild(label);
        }
        if (iconItem != null) {
            iconItem.setPosition(x, (h - iconItem.getHeight()) / 2);
            x += iconItem.getWidth() + 4;
        }
        if (label != null) {
            label.setPosition(x, (h - label.getHeight()) / 2);
        }
        // Uses the width at the time of the call; a later resize does not widen the caption.
        caption.setSize(width, h);
        setTitleItem(caption);
    }

    /**
     * Puts back the bar look of a style; there is one style, the default colours.
     */
    public final void applyStyle(int style) {
        this.style = style;
        setColors(null);
    }

    /**
     * Two gradient colours for the bars; null gives the default colours.
     */
    public final void setColors(int[] colors) {
        // Both bars share one array, so changing an element of it changes both.
        bottomBarColors = topBarColors = colors != null ? colors : DEFAULT_COLORS;
    }

    public void setCommands(Widget left, Widget right) {
        leftCommand = left;
        rightCommand = right;
        commandIndex = 0;
        // With barForCommands set, the first left or right command brings a 30-pixel bar and
        // removing both takes it away; setSize then recomputes the area and runs any subclass
        // override.
        int bar = left != null || right != null ? defaultBarHeight : 0;
        if (barForCommands && bottomBarHeight != bar) {
            bottomBarHeight = bar;
            setSize(width, height);
        }
        GameCanvas.getInstance().clearRepaintPending();
    }

    public final void setCenterCommand(Widget command) {
        centerCommand = command;
        GameCanvas.getInstance().clearRepaintPending();
    }

    /**
     * Takes the focus away from the focused child, leaving the focus index where it is.
     */
    public final void removeFocus() {
        Widget child = getFocusedChild();
        if (child != null) {
            child.setFocused(false);
        }
    }

    /**
     * Drops the key the engine holds for auto-repeat, so it does not go on repeating here.
     */
    public final void clearPress() {
        GameCanvas.getInstance().resetHeldKey();
    }

    /**
     * A widget deeper in the tree that gets the keys no focused child took, e.g. a list that is
     * not itself focusable.
     */
    public final void setFocusTarget(Widget target) {
        focusTarget = target;
    }

    public final Widget getBackCommand() {
        return backCommand;
    }

    /**
     * Remembers the screen this one was opened from.
     */
    public final void attach(Widget previousScreen) {
        this.previousScreen = previousScreen;
    }

    public final Widget getPreviousScreen() {
        return previousScreen;
    }

    /**
     * Closes this screen and shows again the one it was opened from.
     */
    public final void goBack() {
        if (previousScreen != null) {
            AppManager.setCurrent(previousScreen);
        }
    }

    /**
     * Keys go to the overlay or focused child first; a soft key left over raises its command, and
     * so does FIRE for the centre command.
     */
    public boolean handleKey(int keyCode, int action) {
        // Order matters: the overlay or focused child, then the focus target, and only then the
        // soft keys, so a child that consumes a left key also blocks the left command.
        if (super.handleKey(keyCode, action)) {
            return true;
        }
        if (focusTarget != null && focusTarget.handleKey(keyCode, action)) {
            return true;
        }
        GameCanvas canvas = GameCanvas.getInstance();
        Widget command = null;
        if (canvas.isLeftKey(keyCode)) {
            command = leftCommand;
        } else if (canvas.isRightKey(keyCode)) {
            command = rightCommand;
        } else if (action == Canvas.FIRE) {
            command = centerCommand;
        }
        if (command == null) {
            return false;
        }
        // The command widget is itself the event, which is how handleEvent recognises backCommand.
        handleEvent(command, this);
        return true;
    }

    /**
     * Only the back command belongs to the bar itself; other events go to the listener, if any
     * (a loading screen's cancel to the login screen, a drop-down's pick to its field).
     */
    public boolean handleEvent(Object event, Widget source) {
        if (event != null && event == backCommand) {
            goBack();
            return true;
        }
        return super.handleEvent(event, source);
    }

    public void paintOverlay(Graphics g) {
        paintBars(g);
        super.paintOverlay(g);
    }

    private void paintBars(Graphics g) {
        if (showTitle && topBarHeight > 0) {
            if (topBarColors != null && topBarColors.length > 1) {
                // At least two colours are needed for the gradient; with fewer, no background is
                // painted.
                UiHelper.fillGradientRect(g, 0, 0, width, topBarHeight, topBarColors[0], topBarColors[1], true);
            }
            if (titleItem != null) {
                titleItem.paint(g);
            }
        }
        if (bottomBarHeight > 0) {
            int top = height - bottomBarHeight;
            if (bottomBarColors != null && bottomBarColors.length > 1) {
                UiHelper.fillGradientRect(g, 0, top, width, bottomBarHeight, bottomBarColors[0], bottomBarColors[1], true);
            }
            CommandBar source = getCommandSource();
            paintCommand(g, source.leftCommand, 4, top, 0);
            paintCommand(g, source.centerCommand, width / 2, top, 1);
            paintCommand(g, source.rightCommand, width - 4, top, 2);
        }
    }

    /**
     * The bar shows the commands of the topmost overlay that has no bar of its own (app-wide
     * overlays first when this is the current screen), else its own.
     */
    private CommandBar getCommandSource() {
        CommandBar source = this;
        Widget w = this;
        AppManager root = AppManager.getInstance();
        // The app-wide overlays only count while this is the current screen, so a screen behind it
        // keeps its own commands.
        if (root != null && root.getLastOverlay() != null && AppManager.getCurrentScreen() == this) {
            w = root;
        }
        Widget overlay;
        while ((overlay = w.getLastOverlay()) != null) {
            // The loop goes on to the deepest overlay, so the innermost overlay without a bar
            // wins.
            if (overlay instanceof CommandBar && ((CommandBar) overlay).bottomBarHeight == 0) {
                source = (CommandBar) overlay;
            }
            w = overlay;
        }
        return source;
    }

    /**
     * align 0 puts the command's left edge at x, 1 its centre, 2 its right edge.
     */
    private void paintCommand(Graphics g, Widget command, int x, int top, int align) {
        if (command == null) {
            return;
        }
        int w = command.getWidth();
        // With a 40-pixel command at x 236, align 2 puts its left edge at 196 and align 1 at 216.
        command.setPosition(x - w * align / 2, top + (bottomBarHeight - command.getHeight()) / 2);
        command.paint(g);
    }
}
