/*
 * A vertically scrolling list of widgets built on ScrollBar, with an optional check flag per row.
 * setItems, or setItemTexts and createTextItems, which first build RichTextLabels, replaces the
 * rows, resets the checked array to the same length, stacks the rows through onOffsetChanged,
 * which also sets contentLength, and focuses the first selectable row. handleScrollKey moves focus
 * between selectable rows with up and down, first scrolling through rows taller than the view and
 * passing keys to a focused nested ScrollBar; fire sets or flips checks and forwards the item to
 * eventTarget. paintBody clips to the list area and draws each visible row's highlight, border and
 * sprite according to mode before the row paints itself.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ItemList extends ScrollBar {
    // 0: plain list, 1: single choice, 2: multiple choice
    private int mode = 0;
    /**
     * Column reserved left of each row: setItems makes it 4 in mode 0 and 26 otherwise, and
     * paintBody centres the check sprite inside it.
     */
    int indent;
    /**
     * Rebuilt by setItems at the same length as items; outside mode 2, setChecked and fire leave
     * at most one flag set.
     */
    public boolean[] checked=new boolean[0];
    /**
     * Receives handleEvent when fire is pressed on a selectable row; when null, the list handles
     * the event itself.
     */
    public Widget eventTarget;
    /**
     * Default sprites for modes 1 and 2, loaded from "/local.pak" on first paint and shared by
     * every ItemList; itemSprite replaces them when set.
     */
    private static TileSprite checkSprite, radioSprite;
    public TileSprite itemSprite;
    /**
     * Entry 0 is the frame for a normal row; entry 1 is the frame for a focused row in mode 0 or a
     * checked row in modes 1 and 2.
     */
    private int[] frameIndices=new int[] { 0, 1 };
    public Widget[] items=new Widget[0];
    private int selectedIndex = 0;
    Widget container;
    /**
     * Both let up and down go past the ends. cyclic jumps inside the search for a selectable row,
     * while wrapAround applies only when that search finds nothing and also moves the offset to
     * the matching end.
     */
    public boolean wrapAround;
    public boolean cyclic;
    public int leftPadding;
    /**
     * Gradient stops for the focused row: top edge, middle, bottom edge. Null draws no highlight.
     */
    public int[] focusColors ={
            0x2f5d59,
            0x2f5d59,
            0x2f5d59
    };
    public int borderColor=-1,extraColors[] =null;
    private int idleBorderColor = -1;

    /**
     * Copied into each label built by createTextItems, so changing them later does not recolour
     * existing labels.
     */
    public int textColor = 0x22514a,
            highlightColor = 0x90ffc9;
    /**
     * A null array becomes an empty list. A negative mode keeps the current mode but still sets
     * indent to 26. step becomes the first item's height; rows are then laid out, the first
     * selectable row is focused, and the view returns to the top.
     */
    public final void setItems(int mode, Widget[] items) {
        if (items == null) {
            items = new Widget[0];
        }
        if (items.length > 0) {
            step = items[0].getHeight();
        }
        if (mode == 0) {
            indent = 4;
        }
        else {
            indent = 26;
        }
        // Checks start cleared, except that mode 1 starts with the first item checked.
        boolean[] wasChecked =new boolean[items.length];
        if (mode == 1 && wasChecked.length > 0) {
            wasChecked[0] = true;
        }
        checked = wasChecked;
        this.items = items;
        if (mode >= 0) {
            this.mode = mode;
        }
        onOffsetChanged();
        // With no selectable row, findFirstEnabled gives -1, which setSelectedIndex ignores, so
        // the previous index stays.
        setSelectedIndex(findFirstEnabled());
        setOffset(0);
    }

    public final void setItemTexts(int mode, String[] texts) {
        createTextItems(mode, texts, false);
    }

    /**
     * Builds one auto-scrolling RichTextLabel per string, in textColor and highlightColor, and
     * passes them to setItems; a null array gives an empty list.
     */
    public final void createTextItems(int mode, String[] texts, boolean alignment) {
        RichTextLabel[] labels = null;
        if (texts != null) {
            labels = new RichTextLabel[texts.length];
            for (int j = 0; j < texts.length; j++) {
                labels[j] = new RichTextLabel();
                labels[j].foreground = textColor;
                labels[j].textColorActive = highlightColor;
                labels[j].setText(texts[j], 0, false);
                labels[j].setAutoScroll(true);
                if (itemSprite != null) {
                    // The label moves right by the sprite width plus leftPadding plus 4. Because
                    // onOffsetChanged keeps any x above 0, the text stays clear of the sprite.
                    labels[j].setPosition(labels[j].getX() + itemSprite.getWidth() + leftPadding + 4,
                            labels[j].getY());
                }
            }
        }
        setItems(mode, labels);
    }

    /**
     * index must be a valid position, or items[index] throws. The offset is pulled back by the
     * removed row's height and floored at 0: an offset of 50 with a 20-pixel row gives 30.
     */
    public final void removeItem(int index) {
        int i = getSelectedIndex();
        int offset = this.offset;
        offset -= items[index].getHeight();
        if (offset < 0) {
            offset = 0;
        }
        Widget[] list = new Widget[items.length - 1];
        System.arraycopy(items, 0, list, 0, index);
        if (index + 1 < items.length) {
            System.arraycopy(items, index + 1, list, index, list.length - index);
        }
        boolean[] checks = checked;
        setItems(mode, list);
        // The remaining items keep their checks, which setItems has cleared.
        for (int j = 0; j < list.length; j++) {
            // Example: removing index 1 of four items copies the old flags 0, 2 and 3 into
            // positions 0, 1 and 2.
            checked[j] = checks[j < index ? j : j + 1];
        }
        // setItems leaves selectedIndex as it was when no row is selectable, so an index past the
        // shorter list is pulled back to the last row.
        if (getSelectedIndex() >= list.length) {
            setSelectedIndex(list.length - 1);
        }
        // The selection held before removal is restored, clamped to the new last row; removing the
        // only item leaves -1, which is ignored.
        if (i >= list.length) {
            i = list.length - 1;
        }
        setSelectedIndex(i);
        setOffset(offset);
    }

    public final Widget getFocusedChild() {
        if (selectedIndex < 0 || selectedIndex >= items.length) {
            return null;
        }
        return items[selectedIndex];
    }
    public final void setFocusItem(Object item) {
        int i = UiHelper.indexOfObject(item, items);
        if (i != -1) {
            setSelectedIndex(i);
        }
    }

    /**
     * Out-of-range indexes are ignored. Checking a row in any mode but 2 clears every other flag
     * first; unchecking touches only row i.
     */
    public final void setChecked(int i, boolean check) {
        if (checked == null || i < 0 || i >= checked.length) {
            return;
        }
        if (check && mode != 2) {
            for (int j = 0; j < checked.length; j++) {
                checked[j] = false;
            }
        }
        checked[i] = check;
    }

    /**
     * Negative indexes and an empty list are ignored, and the current index does nothing. The old
     * row loses focus and the new one gains it. An index past the end is stored but focuses
     * nothing, so getFocusedChild then returns null. onFocusChanged runs only when the focused
     * widget changes.
     */
    public final void setSelectedIndex(int i) {
        if (i < 0 || items.length <= 0) {
            return;
        }
        if (selectedIndex == i) {
            return;
        }
        Widget oldItem = null;
        Widget newItem = null;
        if (selectedIndex >= 0 && selectedIndex < items.length) {
            items[selectedIndex].setFocused(false);
            oldItem = items[selectedIndex];
        }
        selectedIndex = i;
        if (selectedIndex >= 0 && selectedIndex < items.length) {
            items[selectedIndex].setFocused(true);
            newItem = items[selectedIndex];
        }
        if (oldItem != newItem) {
            onFocusChanged(oldItem, newItem);
        }
    }

    public final int getSelectedIndex() {
        if (items.length > 0) {
            return selectedIndex;
        } else {
            return -1;
        }
    }

    public final boolean isChecked(int i) {
        if (i < 0 || i >= checked.length) {
            return false;
        }
        return checked[i];
    }

    /**
     * frameIndices needs at least two entries, since paintBody reads entries 0 and 1.
     */
    public final void setSprite(TileSprite sprite, int[] frameIndices) {
        itemSprite = sprite;
        this.frameIndices = frameIndices;
    }

    /**
     * Rows are stacked from originY minus offset, each at the sum of the heights above it, and the
     * total goes to contentLength. A row whose x is above 0 keeps that x, and later rows use it
     * too. Example: heights 20, 20 and 30 with originY 50 and offset 10 place rows at y 40, 60 and
     * 80 and give contentLength 70.
     */
    public final void onOffsetChanged() {
        setSize(width, height);
        int x = originX + leftPadding;
        if (mode == 1 || mode == 2) {
            x += indent;
        }
        int y = originY - offset;
        int sumHeight = 0;
        for (int i = 0; i < items.length; i++) {
            Widget c = items[i];
            if (c.getX() > 0) {
                x = c.getX();
            }
            c.setPosition(x, y + sumHeight);
            sumHeight += c.height;
        }
        contentLength = sumHeight;
    }
    // key codes of the number keys '3', '6', '1' and '4'
    public final boolean handleKey(int keyCode, int action) {
        // Nothing happens unless the base class accepts the key. 3 focuses the first row and 6 the
        // last, whether selectable or not; 1 and 4 focus the first row whose top is at or below
        // originY.
        if (super.handleKey(keyCode, action)) {
            if (keyCode == Canvas.KEY_NUM3) {
                setSelectedIndex(0);
            } else if (keyCode == Canvas.KEY_NUM6) {
                setSelectedIndex(items.length - 1);
            } else if (keyCode == Canvas.KEY_NUM1 || keyCode == Canvas.KEY_NUM4) {
                if (keyCode == Canvas.KEY_NUM4) {
                    // Paging when already at the end of the content with the focused item in view
                    // does nothing. With nothing focused, the first visible row takes the focus.
                    if (offset + areaHeight >= contentLength
                            && getFocusedChild() != null && getFocusedChild().getY() >= originY) {
                        return true;
                    }
                }
                Widget[] list = items;
                for (int j = 0; j < list.length; j++) {
                    Widget c = list[j];
                    if (c.getY() >= originY) {
                        setSelectedIndex(j);
                        return true;
                    }
                }
            }
            return true;
        } else {
            return false;
        }
    }

    public final void setFocused(boolean b) {
        super.setFocused(b);
    }

    // actions: 1 up, 6 down, 8 fire
    public final boolean handleScrollKey(int keyCode, int action) {
        Widget oldChild;
        // A focused nested ScrollBar gets the key first. When it takes the key, this list scrolls
        // by the child's step only if the child's focused row, at scrollChild.getY() plus
        // focus.getY(), has left the visible area.
        if ((oldChild = getFocusedChild()) instanceof ScrollBar) {
            ScrollBar scrollChild = (ScrollBar) oldChild;
            if (scrollChild.handleScrollKey(keyCode, action)) {
                Widget focus = scrollChild.getFocusedChild();
                switch (action) {
                    case Canvas.UP:
                        if (scrollChild.getY() + focus.getY() >= originY) {
                            return true;
                        }
                        setOffset(offset - scrollChild.step);
                        return true;
                    case Canvas.DOWN:
                        if (scrollChild.getY() + focus.getY() + focus.getHeight() <= originY + areaHeight) {
                            return true;
                        }
                        setOffset(offset + scrollChild.step);
                        return true;
                }
                return true;
            }
        }
        // A focused row that overhangs the view goes to the base handler before focus moves: on up
        // while its top is above originY, on down while its bottom is below the view.
        if ((oldChild = getFocusedChild()) != null) {
            switch (action) {
                case Canvas.UP:
                    if (oldChild.getY() < originY) {
                        return super.handleScrollKey(keyCode, action);
                    }
            }
            switch (action) {
                case Canvas.DOWN:
                    if (oldChild.getY() + oldChild.getHeight() > originY + areaHeight) {
                        return super.handleScrollKey(keyCode, action);
                    }
            }
        }
        switch (action) {
            case Canvas.UP:
                // Searches upward for a selectable row; past the top, cyclic takes the last
                // selectable row, otherwise the result is -1. Example: with selectable flags true,
                // false, true, up from row 2 selects row 0, and up from row 0 with cyclic selects
                // row 2.
                int index = selectedIndex - 1;
                while (true) {
                    if (index < 0) {
                        int lastElementIndex = -1;
                        if (cyclic) {
                            for (int j = items.length - 1; j >= 0; j--) {
                                if (j < items.length && items[j].selectable) {
                                    lastElementIndex = j;
                                    break;
                                }
                            }
                        }
                        index = lastElementIndex;
                        break;
                    }
                    if (index < items.length && items[index].selectable) {
                        break;
                    }
                    index--;
                }
                int k = index;
                if (index != -1) {
                    setSelectedIndex(k);
                    // If the new row's top is in view the key is done; otherwise it goes on to the
                    // base handler.
                    if (items[selectedIndex].getY() >= originY) {
                        return true;
                    }
                } else if (wrapAround) {
                    setSelectedIndex(findLastEnabled());
                    // The offset is set so the last page of content is shown. contentLength minus
                    // areaHeight can be negative when the content is short.
                    setOffset(contentLength - areaHeight);
                    return true;
                }
                break;
            case Canvas.DOWN:
                // Same search downward; past the end, cyclic takes the first selectable row. The
                // key is done only if the new row's bottom fits in the view.
                index = selectedIndex + 1;
                while (true) {
                    if (index >= items.length) {
                        int firstElementIndex = -1;
                        if (cyclic) {
                            for (int j = 0; j < items.length; j++) {
                                if (j >= 0 && items[j].selectable) {
                                    firstElementIndex = j;
                                    break;
                                }
                            }
                        }
                        index = firstElementIndex;
                        break;
                    }
                    if (index >= 0 && items[index].selectable) {
                        break;
                    }
                    index++;
                }
                k = index;
                if (index != -1) {
                    setSelectedIndex(k);
                    Widget focus = items[selectedIndex];
                    if (focus.getY() + focus.getHeight() <= originY + areaHeight) {
                        return true;
                    }
                } else if (wrapAround) {
                    setSelectedIndex(findFirstEnabled());
                    setOffset(0);
                    return true;
                }
                break;
            case Canvas.FIRE:
                // Outside mode 2 all flags are cleared before the selected one flips, so firing on
                // the checked row in mode 1 leaves it checked, and firing on another row moves the
                // check there. In mode 2 the flag just flips.
                int sel = selectedIndex;
                if (mode != 2) {
                    for (int j = 0; j < checked.length; j++) {
                        checked[j] = false;
                    }
                }
                if (sel >= 0 && sel < checked.length) {
                    checked[sel] = !checked[sel];
                    Widget target;
                    if ((target = eventTarget) == null) {
                        target = this;
                    }
                    if (items == null || items.length <= 0 || items[sel] == null) {
                        return true;
                    }
                    // The flag flips even on an unselectable row, but only a selectable row sends
                    // the item to eventTarget, or to this list, with container, or this list, as
                    // the source.
                    if (items[sel].selectable) {
                        target.handleEvent(items[sel], container == null ? this : container);
                    }
                }
                return true;
        }
        return super.handleScrollKey(keyCode, action);
    }

    public final int findFirstEnabled() {
        for (int j = 0; j < items.length; j++) {
            Widget c = items[j];
            if (c.selectable) {
                return j;
            }
        }
        return -1;
    }

    public final int findLastEnabled() {
        for (int j = items.length - 1; j >= 0; j--) {
            Widget c = items[j];
            if (c.selectable) {
                return j;
            }
        }
        return -1;
    }

    /**
     * The base body is drawn first, then drawing is clipped to the list area, only rows meeting
     * that area are drawn, and the caller's clip is restored at the end.
     */
    public final void paintBody(Graphics g) {
        super.paintBody(g);
        int ix = g.getClipX(), iy = g.getClipY(), iw = g.getClipWidth(), ih = g.getClipHeight();
        g.clipRect(originX, originY, getTrackWidth(), areaHeight);
        for (int j = 0; j < items.length; j++) {
            Widget item;
            if ((item = items[j]).intersects(originX, originY,
                    getTrackWidth() ,areaHeight)) {
                // A row counts as focused only while the list itself has focus, and the item is
                // told so just before it paints.
                boolean focus = j == selectedIndex && isFocused();
                int y = item.getY(), x = originX, w = getTrackWidth() - 1;
                // checked must be at least as long as items, which setItems ensures.
                boolean checked = this.checked[j];
                switch (mode) {
                    case 0: {
                        // In mode 0 the focused row, unless it is itself an ItemList, gets the
                        // gradient and, when borderColor is 0 or more, a double rounded border one
                        // pixel apart.
                        if (focus && !(item instanceof ItemList)) {
                            if (focusColors != null) {
                                // Focused row highlight: two vertical gradients meeting at
                                // mid-height, going focusColors[0] to [1] and then [1] to [2], inset
                                // by 2 pixels.
                                UiHelper.fillGradientRect(g, x + 2, y + 2, w - 3, item.getHeight() / 2 - 1,
                                        focusColors[0],
                                        focusColors[1], true);
                                UiHelper.fillGradientRect(g, x + 2, y + item.getHeight() /2 ,
                                        w - 3, item.getHeight() / 2 - 1, focusColors[1], focusColors[2], true);
                            }
                            if (borderColor >= 0) {
                                g.setColor(borderColor);
                                g.drawRoundRect(x + 1, y + 1, w - 2, item.getHeight() - 1 - 2, 6, 6);
                                g.drawRoundRect(x, y, w, item.getHeight() - 1, 6, 6);
                            }
                        } else {
                            if (idleBorderColor >= 0) {
                                g.setColor(idleBorderColor);
                                g.drawRoundRect(x + 1, y + 1, w - 2, item.getHeight() - 1 - 2, 6, 6);
                                g.drawRoundRect(x, y, w, item.getHeight() - 1, 6, 6);
                            }
                        }
                        TileSprite sp;
                        if ((sp = itemSprite) != null && item.selectable) {
                            int sh = sp.getHeight();
                            // The sprite sits 2 pixels from the left edge, centred vertically: a
                            // 20-pixel row and a 10-pixel sprite put it at y + 5.
                            sp.setPosition(x + 2, y + (item.getHeight() - sh + 1) / 2);
                            if (focus) {
                                sp.setFrame(frameIndices[1]);
                            } else {
                                sp.setFrame(frameIndices[0]);
                            }
                            sp.paint(g);
                        }

                        break;
                    }
                    case 1:
                        if (focus) {
                            // The mode 1 focus bar starts after the indent column and is the row's
                            // width plus 8, capped at the track width minus 1.
                            int barWidth = item.getWidth() + 8;
                            if (barWidth > w) {
                                barWidth = w;
                            }
                            if (focusColors != null) {
                                UiHelper.fillGradientRect(g, x + indent, y, barWidth, item.getHeight() / 2,
                                        focusColors[0],
                                        focusColors[1],
                                        true);
                                UiHelper.fillGradientRect(g, x + indent, y +item.getHeight() / 2, barWidth, item.getHeight() / 2,
                                        focusColors[1],
                                        focusColors[2],
                                        true);
                            }
                            if (borderColor >=0) {
                                g.setColor(borderColor);
                                g.drawRoundRect(x + indent, y, barWidth, item.getHeight() - 1, 4, 4);
                            }

                        }
                        {
                            if (checkSprite == null) {
                                checkSprite = new TileSprite();
                                Image[] img = DataReader.loadImages(new int[]{8}, "/local.pak");
                                checkSprite.setImage(img[0], 2);
                            }
                            TileSprite sp = checkSprite;
                            if (itemSprite != null) {
                                sp = itemSprite;
                            }
                            int sw;
                            int sh = sp.getHeight();
                            sw = sp.getWidth();
                            // Centred in the indent column: an indent of 26 and a 16-pixel sprite
                            // give x + 5.
                            sp.setPosition(x + (indent - sw) / 2, y + (item.getHeight() - sh + 1) / 2);
                            if (checked) {
                                sp.setFrame(frameIndices[1]);
                            }
                            else {
                                sp.setFrame(frameIndices[0]);
                            }
                            sp.paint(g);
                        }
                        break;
                    case 2:
                        if (radioSprite == null) {
                            radioSprite = new TileSprite();
                            Image[] img = DataReader.loadImages(new int[]{5}, "/local.pak");
                            radioSprite.setImage(img[0], 2);
                        }
                        {
                            TileSprite sp = radioSprite;
                            if (itemSprite != null) {
                                sp = itemSprite;
                            }
                            int sh;
                            int sw;
                            sh = sp.getHeight();
                            sw = sp.getWidth();
                            // Here 1 is subtracted rather than added: a 20-pixel row and a
                            // 10-pixel sprite give y + 4.
                            sp.setPosition(x + (indent - sw) / 2, y + (item.getHeight() - sh - 1) / 2);
                            if (checked) {
                                sp.setFrame(frameIndices[1]);
                            }
                            else {
                                sp.setFrame(frameIndices[0]);
                            }
                            sp.paint(g);
                            if (focus) {
                                g.setColor(0x9fea8e);
                                g.drawRect(x + 1, y + 1, originX + getTrackWidth() - x - 1 - 2, item.getHeight() - 1 - 2);
                                g.drawRect(x, y, originX + getTrackWidth() - x - 1, item.getHeight() - 1);
                            }
                        }
                        break;
                }
                item.setFocused(focus);
                item.paint(g);
            }
        }
        g.setClip(ix, iy, iw, ih);
    }

    public boolean handleEvent(Object evt, Widget source) {
        return super.handleEvent(evt, source);
    }
}
