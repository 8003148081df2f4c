/*
 * A numeric text field that, on a fire key, shows menuList as an overlay on the target widget just
 * below the field, then copies the chosen item's text back into itself. handleKey sizes and places
 * the list and registers this dialog as its listener. handleEvent then gets the select, cancel or
 * list events, removes the overlay and passes the chosen item to choiceListener. paintText adds a
 * gradient tick box while focused and a down arrow at the right edge. target must be set before
 * use, or the list never opens.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

/**
 * This class implements a text control with a pop-up
 * select list.
 *
 */
public final class OptionDialog extends MultiTapTextField {
    public int tickColor; // gradient fill, first color
    public int tickColor2; // gradient fill, second color
    public int arrowColor;
    private int tickWidth;
    private int tickHeight;
    public ItemList menuList; // choices

    /**
     * Widget that hosts the pop-up list as an overlay; handleKey opens nothing while it is null.
     */
    public Widget target;
    private RichTextLabel selectButton;
    private RichTextLabel cancelButton;
    public Widget choiceListener; // notified with the chosen item

    public OptionDialog(final String s, final int n, final int n2) {
        super(s, TextField.NUMERIC, 10);
        this.tickColor = 0x2CEAFF;
        this.tickColor2 = 0x1EAEEA;
        this.arrowColor = 0x256B8C;
        this.tickWidth = 0;
        this.tickHeight = 0;
        this.menuList = new MenuList(this);
        this.selectButton = new RichTextLabel("选择");
        this.cancelButton = new RichTextLabel("取消");
        this.focusedFill = 0xFFFFFF;
        this.fill = 0xFFFFFF;
        this.menuList.focusColors = new int[]{0xAAF19F, 0xAAF19F, 0xAAF19F};
        this.menuList.highlightColor = 0x22514A;
        this.updateButtonColors();
    }

    public final void updateButtonColors() {
        this.selectButton.foreground = 0;
        this.cancelButton.foreground = 0;
    }

    public final boolean handleKey(final int keyCode, final int action) {

        // Opens the list only when no overlay is already shown, action is 8 and keyCode is not 53.
        if (this.target != null && this.target.getOverlayCount() == 0 && action == Canvas.FIRE && keyCode != Canvas.KEY_NUM5) {
            // An empty list cannot open, and the key is then reported unhandled without reaching
            // the text field.
            if (this.menuList.items.length <= 0) {
                return false;
            }
            this.menuList.setCommands(this.selectButton, this.cancelButton);
            this.menuList.setBarHeight(0, -1);
            // At most four rows show, and every row is assumed to be as tall as the first item;
            // e.g. 6 items of 15 px with marginY 3 give 4*15 + 6 + 2 = 68.
            final int min = Math.min(this.menuList.items.length, 4);
            final int listHeight = min * this.menuList.items[0].getHeight() + 2 * this.menuList.marginY + 2;
            int listX = 0;
            int i = 0;
            // Walks down the focus chain from target, summing each focused descendant's x and y to
            // get the field's position relative to target.
            for (Widget widget = this.target.getFocusedChild(); widget != null; widget = widget.getFocusedChild()) {
                listX += widget.x;
                i += widget.y;
            }
            // Puts the list just below the field, two pixels further left and two pixels narrower
            // than it. For a ScrollBar target the y is corrected by its scroll offset.
            this.menuList.setBounds(listX - 1 - 1, i + this.height + (this.target instanceof ScrollBar ? (-(((ScrollBar) this.target).offset)) : 0), this.width - 2, listHeight);
            this.menuList.fill = 0xFFFFFF;
            this.menuList.border = 0;
            this.menuList.setListener(this);
            this.target.addOverlay(this.menuList);
            // setItems may reset the selection, so the index is saved before the call and restored
            // after it.
            final int selectedIndex = this.menuList.getSelectedIndex();
            this.menuList.setItems(-1, this.menuList.items);
            this.menuList.setSelectedIndex(selectedIndex);
            final Widget focusedChild;
            if ((focusedChild = this.menuList.getFocusedChild()) != null) {
                // Scrolls so the focused item is at the top, but clamps the offset so the list
                // never scrolls past its end.
                if (focusedChild.getY() + this.menuList.areaHeight > this.menuList.contentLength) {
                    i = this.menuList.contentLength - this.menuList.areaHeight;
                } else {
                    i = focusedChild.getY();
                }
                this.menuList.setOffset(i);
            }
            return true;
        } else {
            if (super.handleKey(keyCode, action)) {
                return true;
            }
            return false;
        }

    }

    public final void setText(final String s) {
        super.setText(s);
    }

    public final boolean handleEvent(final Object event, final Widget source) {
        boolean handled;
        // Every event goes to the parent first; its result is returned only for events that have
        // nothing to do with the pop-up.
        handled = super.handleEvent(event, source);
        // Cancel closes the list and leaves the text as it was.
        if (event == this.cancelButton) {
            this.target.removeOverlay(this.menuList);
            return true;
        }
        if (source != this.menuList && event != this.selectButton) {
            return handled;
        }
        // The select button and any event from the list itself both choose the focused item.
        this.target.removeOverlay(this.menuList);
        // The text of the focused item becomes the field text before choiceListener is told.
        final String text = ((RichTextLabel) this.menuList.getFocusedChild()).getText();
        super.setText(text);
        if (this.choiceListener != null) {
            this.choiceListener.handleEvent(this.menuList.getFocusedChild(), source);
        }
        return true;
    }

    public final void paintText(final Graphics graphics) {
        super.paintText(graphics);
        if (this.isFocused()) {
            // The tick box fills the rightmost 19 px inside a 1 px inset and is drawn only while
            // the field is focused.
            UiHelper.fillGradientRect(graphics, this.width - 19, 1, 18, this.height - 2, this.tickColor, this.tickColor2, true);
        }
        // downward arrow near the right edge
        final int arrowX = this.width - 12 - 5;
        graphics.setColor(this.arrowColor);
        // Each row is one pixel narrower on both sides. Row 0 runs from arrowX+3 to arrowX+9 at y
        // 10, and row 3 is a single pixel, so four rows form the triangle.
        for (int row = 0; arrowX + 3 + row <= arrowX + 12 - 3 - row; ++row) {
            graphics.drawLine(arrowX + 3 + row, row + 10, arrowX + 12 - 3 - row, row + 10);
        }
    }

}
