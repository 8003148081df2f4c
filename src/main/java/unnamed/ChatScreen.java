/*
 * A chat panel that sits as an overlay over a parent CommandBar screen. It shows a toolbar (an
 * emoticon bar and an expand/collapse bar), a one-line input box, a list of quick phrases and,
 * when expanded, a shared chat history list. The history, the draft text, the expanded flag and
 * the saved focus live in static fields, so a newly built panel picks up where the last one left
 * off. Call order matters: construct, then attachTo(parent); closeScreen saves focus and detaches,
 * and exitAll saves the draft. Outgoing text always goes through sendChatRequest, which builds and
 * sends a request packet of type 12.
 */
package unnamed;

import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The static helpers at the end of the class give other classes in the package access to the
 * private input box, caret and select button, and let them insert text into the input box.
 */
public final class ChatScreen extends CommandBar implements CommandListener {

    private RichTextLabel backButton = new RichTextLabel("\u8fd4\u56de");

    private RichTextLabel sendButton = new RichTextLabel("\u53d1\u9001");

    private RichTextLabel emojiButton = new RichTextLabel("\u8868\u60c5");

    private RichTextLabel editButton = new RichTextLabel("\u7f16\u8f91");

    private RichTextLabel copyButton = new RichTextLabel("\u590d\u5236");

    private RichTextLabel selectButton = new RichTextLabel("\u9009\u62e9");

    private Widget leftBar = new Widget();

    private Widget rightBar = new Widget();

    private RichTextLabel expandLink = new RichTextLabel("\u5c55\u5f00\u804a\u5929\u8bb0\u5f55");

    private RichTextLabel closeLink = new RichTextLabel("\u5173\u95ed\u804a\u5929\u8bb0\u5f55");

    private CommandBar parentScreen;

    private Widget toolbar;

    private MultiTapTextField inputBox = new MultiTapTextField("", TextField.ANY, 40);

    private ItemList phraseList = new ItemList();

    /**
     * Set while a command from the full-screen editor is being handled; while it is true,
     * handleKey does not turn FIRE into a send.
     */
    private boolean commandActive = false;

    private Command emojiCommand = new Command("\u8868\u60c5", Command.BACK, 1);

    private Command cancelCommand = new Command("\u53d6\u6d88", Command.BACK, 2);

    private Command sendCommand = new Command("\u53d1\u9001", Command.OK, 1);

    /**
     * Static, so the phrase last sent or copied is selected again the next time a panel is built.
     */
    private static int lastPhraseIndex = 0;

    /**
     * Draft text carried between panel instances: exitAll writes it, the constructor reads it
     * back, and a send clears it.
     */
    private static String savedInput;

    /**
     * One history list shared by every panel instance; attachTo sets its geometry again each time,
     * and appendMessage fills it even while no panel is open.
     */
    private static ItemList chatList = new ItemList();

    private static Vector messages = new Vector();

    private ImageSprite bottomPanel = null;

    private ImageSprite topPanel = null;

    /**
     * Static, so a panel reopens in whatever mode it was last toggled to.
     */
    private static boolean expanded = false;

    private static int collapsedY = 0;

    private static int collapsedX = 0;

    /**
     * Focus index of the panel and, if that child is an ItemList, its selected index and scroll
     * offset; closeScreen stores them and attachTo restores them. -1 means nothing is saved yet.
     */
    private static int savedIndex = -1;

    private static int savedChildIndex = -1;

    private static int savedChildOffset = -1;

    /**
     * Placeholder put into the empty input box while it is unfocused; updateSoftKeys and the
     * insert helpers spot it by reference, not by content.
     */
    private String hintText = "\u8f93\u5165\u804a\u5929\u5185\u5bb9";

    private String emptyText = "";

    /**
     * Caret position read back from the native TextBox by syncFromTextBox.
     */
    private int caretPosition = 0;

    /**
     * Lays out the children top-down from the toolbar, so every position depends on the one above
     * it; the panel starts at half height and is resized at the end to fit the phrase list.
     */
    public ChatScreen() {
        setSize(width, height / 2);
        setBarHeight(-1, -1);
        topPanel = new ImageSprite();
        addChild(topPanel);
        bottomPanel = new ImageSprite();
        addChild(bottomPanel);
        // Only imgs[0] is used: the emoticon icon takes the first cell (x = 0) and the send icon
        // takes the third (x = cellW << 1); a 60 px wide strip gives cellW = 20, so the send icon
        // starts at x = 40.
        Image[] imgs = DataReader.loadImages(new int[]{18}, "/comm.pak");
        // the strip holds three icons side by side
        TileSprite emojiIcon = new TileSprite();
        int cellW = imgs[0].getWidth() / 3;
        int cellH = imgs[0].getHeight();
        emojiIcon.setRegion(imgs[0], 0, 0, cellW, cellH, 1);
        TileSprite sendIcon = new TileSprite();
        sendIcon.setRegion(imgs[0], cellW << 1, 0, cellW, cellH, 1);
        toolbar = new Widget();
        RichTextLabel emojiText = new RichTextLabel("\u8868\u60c5");
        // The toolbar is 2 px taller than the taller of the icon and its label, and 24 px narrower
        // than the panel.
        toolbar.setSize(width - 24, 2 + Math.max(emojiIcon.getHeight(), emojiText.getHeight()));
        leftBar.setPosition(2, 0);
        leftBar.cornerRadius = 4;
        leftBar.setSize(emojiIcon.getWidth() + emojiText.getWidth() + 4, toolbar.getHeight() - 2);
        leftBar.focusedFill = 219448;
        // rightBar starts 8 px past leftBar's right edge, and its width is measured with
        // expandLink only; closeLink takes the same slot when expanded.
        rightBar.setPosition(leftBar.getX() + leftBar.getWidth() + 8, 0);
        rightBar.cornerRadius = 4;
        rightBar.setSize(sendIcon.getWidth() + expandLink.getWidth() + 4, toolbar.getHeight() - 2);
        rightBar.focusedFill = 219448;
        emojiIcon.setPosition(0, (leftBar.getHeight() - emojiIcon.getHeight()) / 2);
        emojiText.setPosition(2 + emojiIcon.getX() + emojiIcon.getWidth(), (leftBar.getHeight() - emojiText.getHeight()) / 2);
        emojiText.foreground = 14483386;
        emojiText.textColorActive = 9502665;
        expandLink.textColorActive = 9502665;
        closeLink.textColorActive = 9502665;
        sendIcon.setPosition(2, (rightBar.getHeight() - sendIcon.getHeight()) / 2);
        expandLink.setPosition(sendIcon.getX() + 2 + sendIcon.getWidth(), (rightBar.getHeight() - expandLink.getHeight()) / 2);
        // closeLink copies expandLink's position, so swapping it into rightBar's slot 1 in
        // updateLayout does not shift the bar's content.
        closeLink.setPosition(expandLink.getX(), expandLink.getY());
        expandLink.foreground = 14483386;
        closeLink.foreground = 14483386;
        emojiIcon.selectable = false;
        sendIcon.selectable = false;
        leftBar.addChild(emojiIcon);
        leftBar.addChild(emojiText);
        rightBar.addChild(sendIcon);
        rightBar.addChild(expandLink);
        toolbar.addChild(leftBar);
        toolbar.addChild(rightBar);
        addChild(toolbar);
        // handleEvent identifies both bars by identity: leftBar opens the emoticon picker and
        // rightBar toggles expansion.
        leftBar.setListener(this);
        rightBar.setListener(this);
        leftBar.keyHandling = true;
        rightBar.keyHandling = true;
        // LEFT and RIGHT are given to the toolbar as its navigation keys between the two bars.
        toolbar.setKeyMapping(Canvas.LEFT, Canvas.RIGHT);
        // The box is at least EmojiPanel.cellHeight + 4 tall, and sits 2 px under the toolbar;
        // updateLayout repeats that placement whenever the toolbar moves.
        inputBox.setSize(width - 30, Math.max(inputBox.getHeight(), EmojiPanel.cellHeight + 4));
        inputBox.setPosition(15, toolbar.getY() + toolbar.getHeight() + 2);
        inputBox.drawBorder = false;
        inputBox.drawAbove = true;
        inputBox.borderColor = -1;
        inputBox.fill = 15658734;
        inputBox.border = 3104089;
        inputBox.focusedBorder = -1;
        // These commands take the place of the default ones on the native editor, and their
        // actions arrive in commandAction.
        inputBox.extraCommands = new Command[]{emojiCommand, sendCommand, cancelCommand};
        inputBox.commandListener = this;
        inputBox.showDefaultCommands = false;
        inputBox.setTextAndWrap(savedInput == null ? "" : savedInput, true);
        addChild(inputBox);
        // Tall enough for two label lines plus the top and bottom margins.
        phraseList.setSize(width - 24, (emojiText.getHeight() << 1) + (phraseList.marginY << 1));
        phraseList.setPosition(12, inputBox.getY() + inputBox.getHeight());
        String[] items;
        // With both lists non-empty, saved phrases come first, then quick ones: 2 saved and 3
        // quick give 5 items, indexes 0-1 saved and 2-4 quick. A null or empty quick list gives
        // the single built-in phrase even when saved phrases exist; otherwise only the quick
        // phrases are used.
        if (SettingsScreen.quickPhrases != null && SettingsScreen.quickPhrases.size() > 0 && SettingsScreen.savedPhrases != null && SettingsScreen.savedPhrases.size() > 0) {
            items = new String[SettingsScreen.quickPhrases.size() + SettingsScreen.savedPhrases.size()];
            Vector tmpVec = new Vector();
            int savedCount = SettingsScreen.savedPhrases.size();
            int quickCount = SettingsScreen.quickPhrases.size();

            for (int i = 0; i < savedCount; i++) {
                tmpVec.addElement(SettingsScreen.savedPhrases.elementAt(i));
            }

            // i runs past savedCount, so the quick list is read at i - savedCount, starting from
            // its element 0.
            for (int i = savedCount; i < savedCount + quickCount; i++) {
                tmpVec.addElement(SettingsScreen.quickPhrases.elementAt(i - savedCount));
            }

            tmpVec.copyInto(items);
        } else if (SettingsScreen.quickPhrases == null || SettingsScreen.quickPhrases.size() <= 0) {
            items = new String[]{"\u5feb\u70b9\uff01\u82b1\u90fd\u8c22\u4e86"};
        } else {
            items = new String[SettingsScreen.quickPhrases.size()];
            SettingsScreen.quickPhrases.copyInto(items);
        }

        phraseList.textColor = 14483386;
        phraseList.setItemTexts(0, items);
        Widget[] listItems = phraseList.items;

        // The cast relies on setItemTexts having built RichTextLabels; each item is narrowed to
        // the list's inner width and scrolls text that is too long.
        for (int i = 0; i < listItems.length; i++) {
            ((RichTextLabel) listItems[i]).autoScroll = true;
            listItems[i].setSize(phraseList.getWidth() - 2 * phraseList.marginX - 2, listItems[i].getHeight());
        }

        phraseList.eventTarget = this;
        addChild(phraseList);
        // Final height is the phrase list's bottom edge plus 33 px, and the bottom panel covers
        // the whole panel.
        setSize(width, phraseList.getY() + phraseList.getHeight() + 33);
        bottomPanel.setSize(width, height);
        needsLayout = true;
        // Focus starts on the phrase list at the remembered index, so the first updateSoftKeys
        // shows copy/back/send and puts the hint into the empty input box.
        setFocusItem(phraseList);
        if (phraseList != null) {
            phraseList.setSelectedIndex(lastPhraseIndex);
        }

        updateSoftKeys();
    }

    /**
     * Builds a two-line rich-text entry: the sender name and an HH:MM:SS time in the name colour,
     * then the message in the message colour. The name colour is the self colour for the local
     * account, otherwise the flagged colour if the flag bit is set, otherwise the default. A null
     * or empty nickname is replaced by the account id.
     */
    public static void appendMessage(GameIcon sender, String message) {
        String senderName = sender.nickname;

        if (senderName == null || senderName.length() <= 0) {
            senderName = Long.toString(sender.accountId);
        }

        String flaggedColor = "[meta fontColor=\"16056064\" /]";
        String selfColor = "[meta fontColor=\"9223290\" /]";
        String nameColor = "[meta fontColor=\"9223290\" /]";
        String messageColor = "[meta fontColor=\"14483386\" /]";
        byte isFlagged;

        // Bit 0x80000 (524288) of flags marks a sender whose name is drawn in the flagged colour.
        if ((sender.flags & 524288) == 524288) {
            isFlagged = 1;
        } else {
            isFlagged = 0;
        }

        byte isSelf;

        if (sender.accountId == GameApp.config.accountId) {
            isSelf = 1;
        } else {
            isSelf = 0;
        }

        if (isSelf != 0) {
            nameColor = selfColor;
        } else if (isFlagged != 0) {
            nameColor = flaggedColor;
        }

        // The time is the device's local time when the line is added, each part passed through
        // formatTwoDigits; 9:05:07 becomes 09:05:07.
        Calendar now = Calendar.getInstance();
        StringBuffer timeBuffer = new StringBuffer();
        timeBuffer.append(UiHelper.formatTwoDigits(now.get(Calendar.HOUR_OF_DAY))).append(':').append(UiHelper.formatTwoDigits(now.get(Calendar.MINUTE))).append(':').append(UiHelper.formatTwoDigits(now.get(Calendar.SECOND)));
        StringBuffer lineBuffer = new StringBuffer();
        lineBuffer.append(nameColor).append(senderName).append(" ").append(timeBuffer.toString()).append("\n").append(messageColor).append(message);
        RichTextLabel label = new RichTextLabel();
        // Slot 0 keeps the bare message without markup, which the copy action puts into the input
        // box.
        label.setObjectData(0, message);
        // Wraps to the list's area width less the horizontal margin on both sides.
        label.setText(lineBuffer.toString(), chatList.areaWidth - 2 * chatList.marginX, true);

        // keeps only the 20 most recent messages
        if (messages.size() == 20) {
            messages.removeElementAt(0);
        }

        messages.addElement(label);
        // Rebuilds the shared list at once, so an open expanded panel shows the new line.
        refreshChatList();
    }

    /**
     * Replaces the saved phrases with the server's and stores them; it does nothing if either list
     * is null. An open panel keeps its phrase list, because that list is only built in the
     * constructor.
     */
    public static void updateSavedPhrases() {
        if (TableScreen.serverPhrases != null && SettingsScreen.savedPhrases != null) {
            SettingsScreen.savedPhrases.removeAllElements();

            for (int i = 0; i < TableScreen.serverPhrases.length; ++i) {
                SettingsScreen.savedPhrases.addElement(TableScreen.serverPhrases[i]);
            }

            SettingsScreen.savePhrases();
        }

    }

    /**
     * Copies the messages into the list in their stored order (oldest first) and keeps the list's
     * focus state across setItems.
     */
    private static void refreshChatList() {
        boolean wasFocused = chatList.isFocused();
        Widget[] labels;
        int index;

        if (messages != null && messages.size() > 0) {
            labels = new Widget[messages.size()];

            for (index = messages.size() - 1; index >= 0; --index) {
                labels[index] = (RichTextLabel) messages.elementAt(index);
            }

            chatList.setItems(0, labels);
        } else {
            chatList.setItems(0, new Widget[0]);
        }

        Widget[] items = chatList.items;
        // This only ever makes the list selectable; updateLayout is where it is made unselectable
        // when empty.
        if (items.length > 0) {
            chatList.selectable = true;
        }

        chatList.setFocused(wasFocused);
    }

    /**
     * Empties both the history and the shared list; with no messages stored it does nothing.
     */
    public static void clearMessages() {
        if (messages != null && messages.size() > 0) {
            messages.removeAllElements();
            chatList.setItems(0, new Widget[0]);
        }
    }

    /**
     * Must follow construction. It adds the panel as an overlay, fits the shared history list to
     * this panel, and applies the saved mode and focus; a null parent makes it do nothing.
     */
    public final void attachTo(CommandBar parent) {
        parentScreen = parent;
        if (parentScreen != null) {
            parentScreen.addOverlay(this);
            chatList.setMargins(5, 16);
            chatList.setPosition(9, 0);
            // The list's height is this panel's y plus 19, read while the panel still sits where
            // the constructor left it.
            chatList.setSize(width - 21, getY() + 19);
            chatList.eventTarget = this;
            chatList.fill = -1;
            chatList.focusColors = new int[]{3104089, 3104089, 3104089};
            chatList.borderColor = -1;
            // collapsedX gets x and collapsedY gets y. updateLayout
            // reads them back the same way, so the collapsed position comes out right.
            collapsedX = getX();
            // Captured before updateLayout, because expanded mode moves the panel to (0, 0) and
            // collapsing must return it here.
            collapsedY = getY();
            updateLayout();
            // Focus saved by closeScreen is restored; the list selection and scroll offset only if
            // the restored child is an ItemList and a selection was saved.
            if (savedIndex >= 0) {
                setFocusIndex(savedIndex);
                if (getFocusedChild() instanceof ItemList && savedChildIndex >= 0) {
                    ItemList list = (ItemList) getFocusedChild();
                    list.setSelectedIndex(savedChildIndex);
                    list.setOffset(savedChildOffset);
                }

                updateSoftKeys();
            }
        }

    }

    /**
     * Saves focus into the statics, detaches from the parent and saves the draft via exitAll.
     * Clearing parentScreen makes a second call do nothing.
     */
    private void closeScreen() {
        if (parentScreen != null) {
            savedIndex = getFocusIndex();
            if (getFocusedChild() instanceof ItemList) {
                ItemList list = (ItemList) getFocusedChild();
                savedChildIndex = list.getSelectedIndex();
                savedChildOffset = list.offset;
            }

            parentScreen.removeOverlay(this);
            parentScreen = null;
            exitAll();
        }

    }

    public final boolean handleKey(int keyCode, int keyEvent) {
        // FIRE on a focused, non-empty input box sends at once, unless the key is 5, a command is
        // running or an overlay is open. Key 0 closes the panel only if super leaves it unhandled.
        if (!commandActive && getOverlayCount() == 0 && keyEvent == Canvas.FIRE && keyCode != Canvas.KEY_NUM5 && getFocusedChild() == inputBox && inputBox.text != null && inputBox.text.length() > 0) {
            handleEvent(sendButton, this);
            return true;
        } else if (super.handleKey(keyCode, keyEvent)) {
            return true;
        } else if (keyCode == Canvas.KEY_NUM0) {
            closeScreen();
            return true;
        } else {
            return false;
        }
    }

    public final void onFocusChanged(Widget oldWidget, Widget newWidget) {
        super.onFocusChanged(oldWidget, newWidget);
        updateSoftKeys();
    }

    /**
     * Soft keys depend on focus: input box gives edit/back with send in the centre, phrase list
     * gives copy/back/send, chat list gives copy/back, and a focused toolbar bar gives
     * select/back. Any other focus leaves them unchanged.
     */
    private void updateSoftKeys() {
        if (getFocusedChild() == inputBox) {
            setCommands(editButton, backButton);
            setCenterCommand(sendButton);
        } else if (getFocusedChild().getFocusedChild() != leftBar && getFocusedChild().getFocusedChild() != rightBar) {
            if (getFocusedChild() == phraseList) {
                setCommands(copyButton, backButton);
                setCenterCommand(sendButton);
            } else if (getFocusedChild() == chatList) {
                setCommands(copyButton, backButton);
                setCenterCommand(null);
            }
        } else {
            setCommands(selectButton, backButton);
            setCenterCommand(null);
        }

        // the hint text is shown only while the input box is empty and unfocused
        if (getFocusedChild() == inputBox) {
            // Only the exact hint instance set below is cleared, so typed text that equals the
            // hint is kept; the early return skips nothing else.
            if (inputBox.text == hintText) {
                inputBox.setText(emptyText);
                return;
            }
        } else if (inputBox.text == null || inputBox.text.length() == 0) {
            inputBox.setText(hintText);
        }

    }

    /**
     * After native editing, copies the TextBox text without newlines back into the box with its
     * current wrap setting, and keeps the caret position. Other displayables are ignored.
     */
    private void syncFromTextBox(Displayable displayable) {
        if (displayable instanceof TextBox) {
            TextBox box = (TextBox) displayable;
            caretPosition = box.getCaretPosition();
            inputBox.setTextAndWrap(MultiTapTextField.stripNewlines(box.getString()), inputBox.wordWrap);
        }

    }

    /**
     * Focusing the field after setting its text makes updateSoftKeys show the edit/send keys; the
     * text is not the hint, so it stays.
     */
    private void submitText(MultiTapTextField field, String text) {
        field.setTextAndWrap(text, true);
        setFocusItem(field);
        updateSoftKeys();
    }

    /**
     * Only the cancel and send branches clear commandActive again. Emoticon syncs the text and
     * opens the picker, cancel empties the box and returns to the parent, and send syncs, shows
     * the parent and then runs the sendButton path.
     */
    public final void commandAction(Command cmd, Displayable d) {
        commandActive = true;
        if (cmd == emojiCommand) {
            syncFromTextBox(d);
            handleEvent(leftBar, null);
        } else if (cmd == cancelCommand) {
            inputBox.setText("");
            GameApp.setCurrent(parentScreen);
            commandActive = false;
        } else {
            if (cmd == sendCommand) {
                syncFromTextBox(d);
                GameApp.setCurrent(parentScreen);
                handleEvent(sendButton, null);
                commandActive = false;
            }

        }
    }

    /**
     * A native TextBox still on screen holds the newest edits, so its text wins over the box's own
     * text.
     */
    public final void exitAll() {
        super.exitAll();
        Displayable current = GameApp.getInstance().getDisplay().getCurrent();
        if (current != null && current instanceof TextBox) {
            TextBox box = (TextBox) current;
            savedInput = box.getString();
        } else {
            savedInput = inputBox.text;
        }

    }

    /**
     * Needs parentScreen to be set. Expanded, the panel fills the parent above its bar, the
     * history sits on top and the toolbar is placed just below it, at y = chatList height.
     * Collapsed, the panel is half the parent's height at the saved position, with the toolbar at
     * y = 19.
     */
    private void updateLayout() {
        if (expanded) {
            rightBar.setChild(closeLink, 1);
            setSize(width, parentScreen.getHeight() - CommandBar.defaultBarHeight);
            setPosition(0, 0);
            topPanel.visible = true;
            topPanel.setPosition(0, 0);
            topPanel.setSize(width, getY() + chatList.getHeight() + 5);
            toolbar.setPosition(18, 19 + chatList.getHeight() - 19);
            bottomPanel.setPosition(0, chatList.getY() + chatList.getHeight() - 19);
        } else {
            rightBar.setChild(expandLink, 1);
            setSize(width, parentScreen.getHeight() / 2);
            setPosition(collapsedX, collapsedY);
            topPanel.visible = false;
            toolbar.setPosition(18, 19);
            bottomPanel.setPosition(0, 0);
        }

        rightBar.setFocused(false);
        // The input box and phrase list follow the toolbar, so they move together in both modes.
        inputBox.setPosition(15, toolbar.getY() + toolbar.getHeight() + 2);
        phraseList.setPosition(phraseList.getX(), inputBox.getY() + inputBox.getHeight());
        // The history list is a child only while expanded, and takes focus when it holds messages;
        // when empty it is made unselectable so focus skips it.
        if (expanded) {
            refreshChatList();
            addChild(chatList);
            Widget[] items = chatList.items;
            if (items.length > 0) {
                chatList.selectable = true;
                setFocusItem(chatList);
                updateSoftKeys();
            } else {
                chatList.selectable = false;
            }
        } else {
            removeChild(chatList);
        }

    }

    /**
     * Super handles the event first. The remaining events are compared by identity with the
     * panel's own buttons and bars, then with the phrase list as source.
     */
    public final boolean handleEvent(Object event, Widget source) {
        if (super.handleEvent(event, source)) {
            return true;
        } else if (event == backButton) {
            closeScreen();
            return true;
        } else {
            // Input text is sent only if non-empty (analytics counter 23); a phrase is always sent
            // (counter 24) and its index kept. The panel closes either way, even with nothing
            // sent.
            if (event == sendButton) {
                if (getFocusedChild() == inputBox) {
                    if (inputBox.text != null && inputBox.text.length() > 0) {
                        sendChatRequest(inputBox.text);
                        Analytics.increment(23);
                    }
                } else if (getFocusedChild() == phraseList) {
                    RichTextLabel phrase = (RichTextLabel) phraseList.getFocusedChild();
                    sendChatRequest(phrase.getText());
                    lastPhraseIndex = phraseList.getSelectedIndex();
                    Analytics.increment(24);
                }

                closeScreen();
                // Cleared after closeScreen, because its exitAll just saved the text that was
                // sent.
                savedInput = null;
            } else {
                Widget focused;
                // Copy puts the focused phrase text, or the bare message of a history line, into
                // the input box and focuses it; the event is consumed even when nothing is copied.
                if (event == copyButton) {
                    if (getFocusedChild() == phraseList) {
                        focused = phraseList.getFocusedChild();
                        if (focused instanceof RichTextLabel) {
                            RichTextLabel phrase = (RichTextLabel) focused;
                            String text = phrase.getText();
                            lastPhraseIndex = phraseList.getSelectedIndex();
                            submitText(inputBox, text);
                        }
                    } else if (getFocusedChild() == chatList) {
                        focused = chatList.getFocusedChild();
                        if (focused instanceof RichTextLabel) {
                            RichTextLabel line = (RichTextLabel) focused;
                            String text = (String) line.getObjectData(0);
                            submitText(inputBox, text);
                        }
                    }

                    return true;
                }

                // Select re-dispatches whichever toolbar bar has focus, so it acts like activating
                // that bar directly.
                if (event == selectButton) {
                    if (getFocusedChild().getFocusedChild() == leftBar) {
                        handleEvent(leftBar, null);
                    } else if (getFocusedChild().getFocusedChild() == rightBar) {
                        handleEvent(rightBar, null);
                    }

                    return true;
                }

                if (event == editButton) {
                    String text = inputBox.text;
                    inputBox.editWith(text);
                    return true;
                }

                if (event != leftBar && event != emojiButton) {
                    if (event == rightBar) {
                        expanded = !expanded;
                        updateLayout();
                        return true;
                    }

                    // Activating a phrase item inside the list sends it at once, in the same way
                    // as the send key.
                    if (source == phraseList) {
                        RichTextLabel phrase = (RichTextLabel) phraseList.getFocusedChild();
                        sendChatRequest(phrase.getText());
                        lastPhraseIndex = phraseList.getSelectedIndex();
                        Analytics.increment(24);
                        closeScreen();
                        return true;
                    }

                    return false;
                }

                // Reached for leftBar or emojiButton: the picker attaches to the parent screen and
                // becomes the current display.
                EmoticonPickerPanel picker = new EmoticonPickerPanel(this, this);
                picker.attach(parentScreen);
                GameApp.setCurrent(picker);
            }

            return true;
        }
    }

    /**
     * Static, so it needs no open panel. It writes an int and the message into the body; an
     * exception is only printed, and the packet is sent with whatever was written.
     */
    private static void sendChatRequest(String message) {
        ItemListData request = UiHelper.createRequest(GameApp.config.accountId);
        DataWriter writer = new DataWriter();

        try {
            writer.writeInt(1, 0);
            writer.writeString(message, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }

        byte[] packet = UiHelper.addRequest((short) 12, request, writer);
        GameApp.getApp().sendRequest(packet);
    }

    /**
     * Static accessors give package code access to a panel's private fields.
     */
    static RichTextLabel getSelectButton(ChatScreen screen) {
        return screen.selectButton;
    }

    static boolean isCommandActive(ChatScreen screen) {
        return screen.commandActive;
    }

    static MultiTapTextField getInputBox(ChatScreen screen) {
        return screen.inputBox;
    }

    static int getCaretPosition(ChatScreen screen) {
        return screen.caretPosition;
    }

    /**
     * Clears the hint first (by reference), then inserts at position if 0 <= position < length and
     * appends otherwise. For "abcd" with "XY": position 2 gives "abXYcd", and 4 or -1 gives
     * "abcdXY". Null text counts as empty.
     */
    static void insertText(ChatScreen screen, MultiTapTextField field, int position, String text) {
        if (text == null) {
            text = "";
        }

        if (field.text == screen.hintText) {
            field.setText("");
        }

        String current = field.text;
        String result;
        if (position >= 0 && position < current.length()) {
            String head = current.substring(0, position);
            String tail = current.substring(position);
            result = new StringBuffer().append(head).append(text).append(tail).toString();
        } else {
            result = new StringBuffer().append(current).append(text).toString();
        }

        // text longer than the field allows is rejected
        if (result.length() > field.getMaxLength()) {
            // The field is set to its own text again, so it is re-wrapped and the insertion is
            // dropped.
            field.setTextAndWrap(field.text, true);
            return;
        }

        field.setTextAndWrap(result, true);
    }

    /**
     * Same rules as insertText, but the text always goes at the end.
     */
    static void appendText(ChatScreen screen, MultiTapTextField field, String text) {
        if (text == null) {
            text = "";
        }

        if (field.text == screen.hintText) {
            field.setText("");
        }

        String result = new StringBuffer().append(field.text).append(text).toString();
        // text longer than the field allows is rejected
        if (result.length() > field.getMaxLength()) {
            field.setTextAndWrap(field.text, true);
            return;
        }

        field.setTextAndWrap(result, true);
    }

    static void refreshSoftKeys(ChatScreen screen) {
        screen.updateSoftKeys();
    }

}
