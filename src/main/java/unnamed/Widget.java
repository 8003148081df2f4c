/*
 * A tree of rectangular UI elements with ordered children, a stack of overlays, focus tracking,
 * key navigation and painting on MIDP Graphics. focusIndex points at the focused child, and every
 * change to the child list goes through refreshFocus so that focus lands on a selectable child. A
 * key goes to the topmost overlay if there is one; otherwise it goes to the focused child, is then
 * used for prev/next navigation, and an unhandled FIRE reaches the listener. paint translates to
 * the widget origin, optionally clips, and draws the body, focus border, children, outer border
 * and last overlay in that order.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class Widget {

    /**
     * These are read by instance initializers, so changing them affects only widgets created
     * afterwards.
     */
    protected static int defaultWidth;
    protected static int defaultHeight;
    protected int x = 0, y = 0;
    protected int width = defaultWidth, height = defaultHeight;
    /**
     * A colour of -1 (any negative value) means "do not draw"; each paint step checks for >= 0
     * before using the colour.
     */
    public int focusedFill = -1, focusedBorder = -1, fill = -1, border = -1, topBarColors[], bottomBarColors[], cornerRadius, foreground;
    /**
     * A widget with visible false is skipped by paint entirely. One with selectable false is
     * passed over by focus search, and setFocused on it does nothing.
     */
    public boolean visible = true, selectable = true;
    private boolean focused, clipping;
    /**
     * Both lists are created lazily, so null means empty; every reader checks for null first.
     */
    private Vector children, overlays;
    
    public final void setBounds(final int x, final int y, final int w, final int h) {
        setPosition(x, y);
        setSize(w, h);
    }
    
    public final void setPosition(final int x, final int y) {
        this.x = x;
        this.y = y;
    }
    
    /**
     * setBounds goes through this, so an override also sees bounds changes.
     */
    public void setSize(final int w, final int h) {
        width = w;
        height = h;
    }
    
    public final int getX() {
        return x;
    }
    
    public final int getY() {
        return y;
    }
    
    public int getWidth() {
        return width;
    }
    
    public int getHeight() {
        return height;
    }
    
    /**
     * A null widget is ignored. refreshFocus afterwards lets the first selectable child take
     * focus; with focusIndex 0 and an empty list, adding one selectable child focuses it.
     */
    public final void addChild(final Widget widget) {
        if (widget != null) {
            if (children == null) {
                children = new Vector();
            }
            children.addElement(widget);
            refreshFocus();
        }
    }
    
    /**
     * If the removed child is the focused one, focusIndex stays the same and now points at the
     * next child. refreshFocus then clamps it or searches for a selectable child.
     */
    public final void removeChild(final Widget widget) {
        if (widget != null) {
            if (children != null) {
                // A child removed before the focused one moves the focus index down with it.
                final int index = indexOfChild(widget);
                if (index >= 0 && index < focusIndex) {
                    focusIndex--;
                }
                children.removeElement(widget);
                refreshFocus();
            }
        }
    }
    
    /**
     * An index at or past the end, or a missing list, appends instead, so the child may not land
     * at the given index. A negative index reaches Vector.setElementAt, which throws.
     */
    public final void setChild(final Widget widget, final int index) {
        if (widget != null) {
            if (children != null && index < getChildCount()) {
                children.setElementAt(widget, index);
                refreshFocus();
            } else {
                addChild(widget);
            }
        }
    }
    
    /**
     * With an empty list, setFocusIndex cannot store anything, so focusIndex keeps its old value.
     * It is clamped again once children are added.
     */
    public final void removeAllChildren() {
        if (children != null) {
            children.removeAllElements();
            refreshFocus();
        }
    }
    
    public final int getChildCount() {
        if (children == null) {
            return 0;
        } else {
            return children.size();
        }
    }
    
    /**
     * An out-of-range index gives null instead of throwing.
     */
    public final Widget getChild(final int index) {
        Widget widget;
        if (index >= 0) {
            if (index < getChildCount()) {
                widget = (Widget) children.elementAt(index);
            } else {
                widget = null;
            }
        } else {
            widget = null;
        }
        return widget;
    }
    
    /**
     * Returns -1 for null or an empty list; otherwise Vector.indexOf matches by equals, not
     * identity.
     */
    public final int indexOfChild(final Widget widget) {
        if (getChildCount() > 0 && widget != null) {
            return children.indexOf(widget);
        } else {
            return -1;
        }
    }
    
    /**
     * Overlays form a stack: only the last one receives keys, updates and painting. A new overlay
     * is focused at once.
     */
    public final void addOverlay(final Widget widget) {
        if (widget != null) {
            if (overlays == null) {
                overlays = new Vector(1);
            }
            overlays.addElement(widget);
            widget.setFocused(true);
        }
    }
    
    /**
     * Focus is not changed here; the overlay below becomes the last one and is refocused on the
     * next key.
     */
    public void removeOverlay(final Widget widget) {
        if (widget != null) {
            overlays.removeElement(widget);
        }
    }
    
    public final void clearOverlays() {
        if (overlays != null) {
            overlays.removeAllElements();
        }
    }
    
    public final Widget getLastOverlay() {
        Widget widget;
        if (overlays != null && overlays.size() > 0) {
            widget = (Widget) overlays.lastElement();
        } else {
            widget = null;
        }
        return widget;
    }
    
    public final int getOverlayCount() {
        if (overlays == null) {
            return 0;
        } else {
            return overlays.size();
        }
    }
    
    public final Widget getOverlay(final int index) {
        Widget widget;
        if (overlays != null && index >= 0 && index < overlays.size()) {
            widget = (Widget) overlays.elementAt(index);
        } else {
            widget = null;
        }
        return widget;
    }
    
    public final void setClipping(final boolean clipping) {
        this.clipping = clipping;
    }
    
    /**
     * Scans forward from the slot after focusIndex and does not wrap; -1 means none. For example,
     * with children [selectable, not, selectable] and focusIndex 0 it returns 2.
     */
    public int findNextFocus() {
        int n = 1 + focusIndex;
        while (n < getChildCount()) {
            final Widget child;
            if ((child = getChild(n)) != null && child.selectable) {
                return n;
            }
            ++n;
        }
        return -1;
    }
    
    /**
     * Mirror of findNextFocus going backward from focusIndex - 1, also without wrapping.
     */
    public int findPrevFocus() {
        for (int i = focusIndex - 1; i >= 0; --i) {
            final Widget child;
            if ((child = getChild(i)) != null && child.selectable) {
                return i;
            }
        }
        return -1;
    }
    
    /**
     * action is compared with the prev/next key codes; keyCode is only passed down to children.
     */
    public boolean handleKey(final int keyCode, final int action) {
        final Widget widget;
        if ((widget = getLastOverlay()) != null) {
            widget.setFocused(true);
            // The `|| true` consumes the key whatever the overlay returns, so children under an
            // overlay never see keys.
            return widget.handleKey(keyCode, action) || true;
        }
        int handled = 0;
        final int focusIndex;
        if ((focusIndex = this.focusIndex) >= 0 && focusIndex < getChildCount()) {
            final Widget child;
            // The focused child gets the key first, and navigation happens only if it did not
            // handle the key or is no longer focused. A non-selectable child leaves handled at 0.
            if ((child = getChild(focusIndex)).selectable) {
                child.setFocused(true);
                handled = (child.handleKey(keyCode, action) ? 1 : 0);
            }
            if (!child.focused || handled == 0) {
                // A key mapping of 0 disables that direction; the defaults 1 and 6 equal Canvas.UP
                // and Canvas.DOWN.
                if (action == prevKey && prevKey != 0) {
                    final int prevFocus;
                    if ((prevFocus = findPrevFocus()) != -1) {
                        setFocusIndex(prevFocus);
                    } else {
                        refreshFocus();
                    }
                    // At the first or last selectable child there is no move. The method reports
                    // false so an enclosing widget can act on the key.
                    handled = (prevFocus != -1) ? 1 : 0;
                } else if (action == nextKey && nextKey != 0) {
                    final int nextFocus;
                    if ((nextFocus = findNextFocus()) != -1) {
                        setFocusIndex(nextFocus);
                    } else {
                        refreshFocus();
                    }
                    handled = (nextFocus != -1) ? 1 : 0;
                }
            }
        }
        // an unhandled key 8 is passed on to the listener
        if (handled == 0 && action == Canvas.FIRE && keyHandling && listener != null) {
            return listener.handleEvent(this, null);
        }
        return handled != 0;
    }
    
    /**
     * Either value may be 0 to switch that direction off.
     */
    public final void setKeyMapping(final int prevKey, final int nextKey) {
        this.prevKey = prevKey;
        this.nextKey = nextKey;
    }
    
    /**
     * The index is clamped into [0, count - 1]: with 3 children, 7 becomes 2 and -4 becomes 0. If
     * the child there is not selectable, nothing changes and no search is made. The listener
     * notification fires only when the focused child actually differs.
     */
    public void setFocusIndex(int focusIndex) {
        if (children != null) {
            if (focusIndex < 0) {
                focusIndex = 0;
            }
            if (focusIndex >= getChildCount()) {
                focusIndex = getChildCount() - 1;
            }
            Widget child;
            if (focusIndex >= 0 && focusIndex < getChildCount() && (child = getChild(focusIndex)).selectable) {
                final Widget focusedChild;
                if ((focusedChild = getFocusedChild()) != null) {
                    focusedChild.setFocused(false);
                }
                child.setFocused(true);
                this.focusIndex = focusIndex;
                if (focusedChild != child) {
                    onFocusChanged(focusedChild, child);
                }
            }
        }
    }
    
    /**
     * Bubbles up the parent chain so that each ancestor's override sees the change. The check
     * against this stops a widget that is its own parent from recursing.
     */
    public void onFocusChanged(final Widget oldFocus, final Widget newFocus) {
        if (parent != null) {
            if (parent != this) {
                parent.onFocusChanged(oldFocus, newFocus);
            }
        }
    }
    
    /**
     * An object that is not a child gives -1, which setFocusIndex clamps to 0, so focus moves to
     * the first child.
     */
    public void setFocusItem(final Object o) {
        setFocusIndex((children != null) ? children.indexOf(o) : -1);
    }
    
    public final void refreshFocus() {
        // First re-clamps the current index after the list changed, then moves forward, or else
        // back, if that slot cannot take focus.
        setFocusIndex(focusIndex);
        // For example, removing the focused last child leaves focusIndex clamped onto the new last
        // child. A search forward and then backward follows only if that child cannot take focus.
        if (getFocusedChild() == null || !getFocusedChild().selectable) {
            int nextFocus;
            if ((nextFocus = findNextFocus()) != -1 || (nextFocus = findPrevFocus()) != -1) {
                setFocusIndex(nextFocus);
            }
        }
    }
    
    /**
     * A child counts only if it is both at focusIndex and flagged as focused. After
     * setFocused(false) on this widget, the method returns null even though focusIndex is
     * unchanged.
     */
    public Widget getFocusedChild() {
        final int focusIndex;
        if (children != null && (focusIndex = this.focusIndex) >= 0 && focusIndex < getChildCount()) {
            final Widget child = getChild(focusIndex);
            Widget widget;
            if (child.focused) {
                widget = child;
            } else {
                widget = null;
            }
            return widget;
        }
        return null;
    }
    
    public final int getFocusIndex() {
        return focusIndex;
    }
    
    public final boolean isFocused() {
        return focused;
    }
    
    /**
     * The flag is pushed down the chain of focused children recursively, so setFocused(false) on a
     * root clears every widget on the focus path.
     */
    public void setFocused(final boolean focused) {
        if (selectable) {
            this.focused = focused;
            Widget child;
            if (children != null && focusIndex >= 0 && focusIndex < getChildCount() && (child = getChild(focusIndex)) != null) {
                child.setFocused(focused);
            }
        }
    }
    
    public void setListener(final Widget listener) {
        this.listener = listener;
    }
    
    /**
     * addChild does not set this, so it must be called for onFocusChanged to bubble up.
     */
    public final void setParentWidget(final Widget parent) {
        this.parent = parent;
    }
    
    /**
     * Like exitAll and update, this visits the topmost overlay first and then the children from
     * last to first.
     */
    public void enterAll() {
        Widget widget;
        if ((widget = getLastOverlay()) != null) {
            widget.enterAll();
        }
        int n;
        for (n = getChildCount() - 1; n >= 0; --n) {
            getChild(n).enterAll();
        }
    }
    
    public void exitAll() {
        Widget widget;
        if ((widget = getLastOverlay()) != null) {
            widget.exitAll();
        }
        int n;
        for (n = getChildCount() - 1; n >= 0; --n) {
            getChild(n).exitAll();
        }
    }
    
    public void update() {
        Widget widget;
        if ((widget = getLastOverlay()) != null) {
            widget.update();
        }
        int n;
        for (n = getChildCount() - 1; n >= 0; --n) {
            getChild(n).update();
        }
    }
    
    public final void paint(final Graphics graphics) {
        if (!visible) {
            return;
        }
        final int x = this.x;
        final int y = this.y;
        final boolean clipping = this.clipping;
        int clipX = 0;
        int clipY = 0;
        int clipWidth = 0;
        int clipHeight = 0;
        if (clipping) {
            clipX = graphics.getClipX();
            clipY = graphics.getClipY();
            clipWidth = graphics.getClipWidth();
            clipHeight = graphics.getClipHeight();
            // clipRect intersects the current clip with the widget's bounds in parent coordinates.
            // The saved clip is restored at the end so siblings are not cut off.
            graphics.clipRect(x, y, getWidth(), getHeight());
        }
        // After the translate, the body, children and overlay all draw relative to this widget's
        // top-left corner.
        graphics.translate(x, y);
        paintBody(graphics);
        // Two rectangles inset by one pixel give a focus border two pixels thick.
        if (this.focused && this.focusedBorder >= 0) {
            graphics.setColor(this.focusedBorder);
            if (this.cornerRadius > 0) {
                graphics.drawRoundRect(0, 0, width - 1, height - 1, this.cornerRadius, this.cornerRadius);
                graphics.drawRoundRect(1, 1, width - 3, height - 3, this.cornerRadius, this.cornerRadius);
            } else {
                graphics.drawRect(0, 0, width - 1, height - 1);
                graphics.drawRect(1, 1, width - 3, height - 3);
            }
        }
        // Children are drawn over the body; the plain border and the top overlay are drawn after
        // them and so end up on top.
        paintChildren(graphics);
        paintOverlay(graphics);
        graphics.translate(-x, -y);
        if (clipping) {
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }
    
    public void paintBody(final Graphics graphics) {
        paintBackground(graphics);
        paintText(graphics);
    }
    
    public void paintOverlay(final Graphics graphics) {
        if (border >= 0) {
            graphics.setColor(border);
            if (cornerRadius > 0) {
                graphics.drawRoundRect(0, 0, width - 1, height - 1, cornerRadius, cornerRadius);
            } else {
                graphics.drawRect(0, 0, width - 1, height - 1);
            }
        }
        Widget overlay;
        if ((overlay = getLastOverlay()) != null) {
            overlay.paint(graphics);
        }
    }
    
    public void paintChildren(final Graphics graphics) {
        for (int i = 0; i < getChildCount(); ++i) {
            getChild(i).paint(graphics);
        }
    }
    
    /**
     * This only sets the foreground colour when it is >= 0 and draws nothing itself.
     */
    public void paintText(final Graphics graphics) {
        if (foreground >= 0) {
            graphics.setColor(foreground);
        }
    }
    
    /**
     * When focused with a focusedFill, only that fill is drawn and the normal fill is skipped, so
     * the two never stack.
     */
    public void paintBackground(final Graphics graphics) {
        boolean b = false;
        if (focused && focusedFill >= 0) {
            b = true;
        }
        if (!b && fill >= 0) {
            graphics.setColor(fill);
            if (cornerRadius > 0) {
                graphics.fillRoundRect(0, 0, width, height, cornerRadius, cornerRadius);
            } else {
                graphics.fillRect(0, 0, width, height);
            }
        }
        if (focused && focusedFill >= 0) {
            graphics.setColor(focusedFill);
            if (cornerRadius > 0) {
                graphics.fillRoundRect(0, 0, width, height, cornerRadius, cornerRadius);
            } else {
                graphics.fillRect(0, 0, width, height);
            }
        }
    }
    
    /**
     * Uses strict comparisons in the parent's coordinate space, so rectangles that only touch do
     * not intersect: with x 0 and width 10, a rectangle with left 10 does not overlap.
     */
    public final boolean intersects(final int left, final int top, final int w, final int h) {
        return x + width > left && y + height > top && left + w > x && top + h > y;
    }
    
    /**
     * Returns true whenever a listener exists, whatever the listener itself returns.
     */
    public boolean handleEvent(final Object event, final Widget source) {
        if (listener != null) {
            listener.handleEvent(event, source);
            return true;
        }
        return false;
    }
    
    public boolean handleCommand(final int n, final Object o) {
        return false;
    }
    
    /**
     * An index past the end gives 0. A negative index passes the check and makes the array access
     * throw.
     */
    public final int getIntData(final int index) {
        int value;
        if (index < intData.length) {
            value = intData[index];
        } else {
            value = 0;
        }
        return value;
    }
    
    /**
     * Grows the array to index + 4 and copies the old values. From an empty array, index 1 gives a
     * length of 5.
     */
    public final void setIntData(final int index, final int value) {
        if (index >= intData.length) {
            final int[] intData = new int[index + 4];
            System.arraycopy(this.intData, 0, intData, 0, this.intData.length);
            this.intData = intData;
        }
        intData[index] = value;
    }
    
    // the index is ignored: the value always lives in int slots 0 (low) and 1 (high)
    public final long getLongData(final int index) {
        long value;
        if (1 < intData.length) {
            // Each half is masked so the sign of the low int does not spread: a low of -1 adds
            // 0xFFFFFFFF, not 64 one bits.
            value = ((long) intData[1] & 0xFFFFFFFFL) << 32 | ((long) intData[0] & 0xFFFFFFFFL);
        } else {
            value = 0L;
        }
        return value;
    }
    
    public final void setLongData(final int index, final long value) {
        // The low half is stored first; that call already grows the array to 4 slots, so slot 1
        // exists.
        setIntData(0, (int) value);
        setIntData(1, (int) (value >>> 32));
    }
    
    // the index is ignored: only object slot 0 is used
    public final Object getObjectData(final int index) {
        Object o;
        if (0 < objectData.length) {
            o = objectData[0];
        } else {
            o = null;
        }
        return o;
    }
    
    public final void setObjectData(final int index, final Object o) {
        // The array is grown to 4 slots only when it is empty, because only slot 0 is used.
        if (0 >= objectData.length) {
            final Object[] objectData = new Object[4];
            System.arraycopy(this.objectData, 0, objectData, 0, this.objectData.length);
            this.objectData = objectData;
        }
        objectData[0] = o;
    }
    
    /**
     * The shared empty arrays are only the starting value; the setters allocate a new array before
     * writing, so these are never written into.
     */
    private static Object[] emptyObjects = new Object[0];

    private static int[] emptyInts = new int[0];
    private Object[] objectData = emptyObjects;
    private int[] intData = emptyInts;
    protected Widget parent, listener;
    /**
     * This gates the forwarding of an unhandled FIRE key to the listener in handleKey.
     */
    public boolean keyHandling = false;
    /**
     * focusIndex starts at 0, so the first child added is the first one tried for focus.
     */
    private int prevKey = 1, nextKey = 6, focusIndex;
}
