/*
 * A popup menu built on PopupDialog that shows option widgets in a wrapping ItemList, with select
 * and cancel soft keys. Label options get a number prefix, all options share one width, and the
 * dialog grows to fit its content up to four fifths of the screen height, scrolling past that.
 * Keys 1-9 pick an option directly. Any event that reaches the end of handleEvent closes the
 * dialog, along with any ChoiceList that owns it, and is passed to the saved listener.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class ChoiceList extends PopupDialog {

    private ItemList optionList;

    private Widget cancelButton = new RichTextLabel("\u53d6\u6d88");

    private Widget selectButton = new RichTextLabel("\u9009\u62e9");

    /**
     * Commands are set before the options, so handleEvent can already spot selectButton; top and
     * bottom bar colours are cleared.
     */
    public ChoiceList(Widget[] options, Widget parent) {
        super(parent, null);
        marginX = 0;
        marginY = 0;
        barHeightMode = 0;
        fill = -1;
        border = -1;
        bottomBarColors = null;
        setCaption(null, null);
        setCommands(selectButton, cancelButton);
        setOptions(options);
        topBarColors = null;
    }

    /**
     * Keeps the widgets in fields as well, because handleEvent and the constructor compare events
     * against them by identity.
     */
    public final void setCommands(Widget leftCmd, Widget rightCmd) {
        super.setCommands(leftCmd, rightCmd);
        cancelButton = rightCmd;
        selectButton = leftCmd;
        commandIndex = 0;
    }

    /**
     * Removes the previous list first, so calling it again replaces the options; a null array
     * leaves the dialog with no list shown.
     */
    public final void setOptions(Widget[] options) {
        removeChild(optionList);
        if (options == null) {
            return;
        }

        optionList = new ItemList();
        optionList.setMargins(5, 5);
        int maxWidth = 0;

        for (int index = 0; index < options.length; index++) {
            options[index].foreground = 7246013;
            if (options[index] instanceof RichTextLabel) {
                RichTextLabel option = (RichTextLabel) options[index];
                option.foreground = 14483386;
                option.textColorActive = 9502665;
                // options are numbered so they can be picked with the keys 1-9
                String label = new StringBuffer().append(index + 1).append(".").toString();
                // The prefix check stops the number being added twice when the same widgets are
                // passed again: "Help" in third place becomes "3.Help" and stays so.
                if (!option.getText().startsWith(label)) {
                    option.setText(new StringBuffer().append(label).append(option.getText()).toString());
                }
            }

            if (options[index].getWidth() > maxWidth) {
                maxWidth = options[index].getWidth();
            }
        }

        // Every option is widened to the widest one so the rows line up.
        for (int index = 0; index < options.length; index++) {
            options[index].setSize(maxWidth, options[index].getHeight());
        }

        optionList.topBarColors = null;
        optionList.wrapAround = true;
        optionList.container = this;
        optionList.setItems(0, options);
        optionList.fill = -1;
        optionList.setParentWidget(this);
        optionList.setListener(this);
        optionList.eventTarget = this;
        optionList.barWidth = 0;
        addChild(optionList);
        refreshFocus();
        layoutOptions();
        if (options.length > 0) {
            // The first option's bottom edge and its height are passed to the background for its
            // separators.
            background.setSeparators(optionList.getY() + options[0].getY() + options[0].getHeight() - 1, options[0].getHeight());
        }

    }

    /**
     * A ChoiceList opened from another ChoiceList closes its owner too, so the whole chain closes
     * up to the top menu.
     */
    public final void detach() {
        if (owner != null && owner instanceof ChoiceList) {
            ((ChoiceList) owner).detach();
        }

        super.detach();
    }

    private void layoutOptions() {
        int maxWidth = 0;
        Widget[] widgets;
        if ((widgets = optionList.items) != null) {
            for (int index = 0; index < widgets.length; index++) {
                if (widgets[index] != null) {
                    int itemWidth = widgets[index].getWidth();
                    if (itemWidth > maxWidth) {
                        maxWidth = itemWidth;
                    }
                }
            }
        }

        int contentHeight = optionList.contentLength + 2 * optionList.marginY;
        // the list may take at most four fifths of the screen height
        int maxHeight = (AppManager.engine.getHeight() << 2) / 5;

        if (contentHeight > maxHeight) {
            // Rows are assumed to be of equal height. A 320 px screen caps height at 256; ten 30
            // px rows plus 2 * 5 margin give 310, which is trimmed to 256 / 30 * 30 = 240 plus 10
            // = 250.
            int itemHeight = optionList.contentLength / optionList.items.length;
            int visibleHeight = maxHeight / itemHeight * itemHeight;
            contentHeight = 2 * optionList.marginY + visibleHeight;
        }

        int contentWidth = maxWidth + (2 * optionList.borderWidth + 2 * optionList.marginX);
        optionList.setBounds(8, 8, contentWidth, contentHeight);
        // A scrolling list gets 3 px more vertical margin on each side (height + 6) and extra
        // width for its scrollbar area.
        if (optionList.isScrollable()) {
            optionList.setMargins(optionList.marginX, 3 + optionList.marginY);
            contentHeight += 6;
            contentWidth += optionList.getReservedWidth();
            optionList.setBounds(8, 8, contentWidth, contentHeight);
            optionList.onOffsetChanged();
        }

        // The list sits 8 px in from every edge, so the dialog is 16 px wider and taller than its
        // content.
        setBounds(getX(), getY(), contentWidth + 16, contentHeight + 16);
        background.setSize(width, height);
    }

    public final void paintChildren(Graphics g) {
        super.paintChildren(g);
    }

    public final boolean handleKey(int keyCode, int action) {
        // Digit keys lose their game action so super does not treat them as moves; 2 or 8 then do
        // not move the selection.
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
            action = 0;
        }

        if (super.handleKey(keyCode, action)) {
            return true;
        }

        if (keyCode == 0) {
            detach();
            return true;
        }

        if (action == Canvas.RIGHT) {
            optionList.getFocusedChild();
        }

        // LEFT in a nested list closes only this one, using super.detach to skip the close of the
        // owner; it is consumed either way.
        if (action == Canvas.LEFT) {
            if (owner != null && owner instanceof ChoiceList) {
                super.detach();
            }
            return true;
        }

        int selectedIndex;
        Widget[] widgets;
        // Key 3 gives index 2; it is picked only if that option exists and is selectable, by
        // selecting it and sending FIRE to the list.
        if (keyCode >= Canvas.KEY_NUM1 && keyCode <= Canvas.KEY_NUM9 && (widgets = optionList.items) != null && (selectedIndex = keyCode - Canvas.KEY_NUM1) < widgets.length && widgets[selectedIndex].selectable) {
            optionList.setSelectedIndex(selectedIndex);
            optionList.handleScrollKey(0, Canvas.FIRE);
            return true;
        }

        return false;
    }

    public final boolean handleEvent(Object event, Widget source) {
        if (selectButton == event) {
            return optionList.handleKey(0, Canvas.FIRE);
        }

        if (super.handleEvent(event, source)) {
            return true;
        }

        // The listener is read before detach, so the forwarding does not depend on the state after
        // detaching.
        Widget listener = this.listener;
        detach();

        if (listener != null) {
            listener.handleEvent(event, source);
        }

        return true;
    }

    /**
     * Disabling also drops the option's focus, and if the focused option is now unselectable, the
     * selection moves to the first enabled one.
     */
    public final void setItemEnabled(Widget widget, boolean enabled) {
        if (!enabled) {
            widget.setFocused(false);
        }

        widget.selectable = enabled;
        Widget focusedChild;
        if ((focusedChild = optionList.getFocusedChild()) != null && !focusedChild.selectable) {
            optionList.setSelectedIndex(optionList.findFirstEnabled());
        }

    }

}
