package unnamed;

final class EmoticonPickerPanel extends CommandBar
{
	private EmojiPanel listPanel;
	private RichTextLabel cancelButton;
	private Widget target;
	private Widget footer;
	private RichTextLabel hintLabel;
	private final ChatScreen owner;

	/// <summary>
	/// Constructor
	/// </summary>
	/// <param name="owner">The chat screen that opened the panel</param>
	/// <param name="host">The item that receives the chosen emoticon</param>
	public EmoticonPickerPanel(ChatScreen owner, Widget host)
	{
		this.owner = owner;
		this.listPanel = null;
		this.cancelButton = new RichTextLabel("取消");
		this.target = null;
		this.footer = null;
		this.hintLabel = new RichTextLabel("移动方向键选择表情");
		this.target = host;
		// The panel, list and footer share the same fill colour so they read as one block.
		this.fill = 0x3E7F66;
		this.setCommands(ChatScreen.getSelectButton(this.owner), this.cancelButton);
		this.setCaption(null, "添加表情");
		this.listPanel = new EmojiPanel();
		this.listPanel.fill = 0x3E7F66;
		this.listPanel.setPosition(0, this.titleItem.getHeight());
		// Shrinks the list so it ends above the bottom bar, e.g. height 320, bar 30, list at y 40
		// gives at most 250.
		if (this.listPanel.getY() + this.listPanel.getHeight() > this.height - this.getBarHeight())
		{
			this.listPanel.setSize(this.listPanel.getWidth(), this.height - this.getBarHeight() - this.listPanel.getY());
		}
		this.addChild(this.listPanel);
		this.footer = new Widget();
		this.footer.setSize(this.width, this.bottomBarHeight);
		this.footer.fill = 0x3E7F66;
		// Centres the hint inside the footer.
		this.hintLabel.setPosition((this.footer.getWidth() - this.hintLabel.getWidth()) / 2, (this.footer.getHeight() - this.hintLabel.getHeight()) / 2);
		this.footer.addChild(this.hintLabel);
		// Places the footer directly above the command buttons.
		this.footer.setPosition(0, this.height - this.bottomBarHeight - this.footer.getHeight());
		this.footer.selectable = false;
		this.hintLabel.foreground = 0xFFDE00;
		this.addChild(this.footer);
		// Gives the list focus at once so the direction keys move the emoticon selection.
		this.listPanel.setParentWidget(this);
		this.keepFocus = true;
	}

	/// <summary>
    /// Handles key-related events
    /// </summary>
    /// <param name="keyCode">The key being pressed</param>
    /// <param name="action">The action related to the key</param>
	public final boolean handleKey(int keyCode, int action)
	{
		if (super.handleKey(keyCode, action))
		{
			return true;
		}
		return false;
	}

	/// <summary>
	/// Handles the panel's command events
	/// </summary>
	/// <param name="event">The item notification</param>
	/// <param name="source">The item where the event originated</param>
	/// <returns>True if the event was handled. False otherwise</returns>
	public final boolean handleEvent(Object event, Widget source)
	{
		// The base class handles first; the buttons below are checked only if it declines.
		if (super.handleEvent(event, source))
		{
			return true;
		}
		if (event == this.cancelButton)
		{
			// When a command is active, the input box reopens; otherwise the panel's popup is
			// shown again.
			if (ChatScreen.isCommandActive(this.owner))
			{
				if (this.target instanceof ChatScreen)
				{
					ChatScreen chatScreen = (ChatScreen) this.target;
					ChatScreen.getInputBox(chatScreen).showEditor();
				}
			}
			else
			{
				GameApp.setCurrent(this.getPreviousScreen());
			}
			return true;
		}
		if (event == ChatScreen.getSelectButton(this.owner))
		{
			// The focused cell index is turned into the emoticon text to insert.
			String text = EmojiPanel.emojiTag(this.listPanel.getFocusIndex());
			if (ChatScreen.isCommandActive(this.owner))
			{
				if (this.target instanceof ChatScreen)
				{
					ChatScreen chatScreen = (ChatScreen) this.target;
					// With a command active, text goes in at the caret; otherwise it is appended
					// to the end.
					ChatScreen.insertText(this.owner, ChatScreen.getInputBox(chatScreen), ChatScreen.getCaretPosition(this.owner), text);
					ChatScreen.getInputBox(chatScreen).showEditor();
				}
			}
			else
			{
				// The popup is restored before the input box is updated, and the soft keys are
				// refreshed afterward.
				GameApp.setCurrent(this.getPreviousScreen());
				if (this.target instanceof ChatScreen)
				{
					ChatScreen chatScreen = (ChatScreen) this.target;
					ChatScreen.appendText(this.owner, ChatScreen.getInputBox(chatScreen), text);
					chatScreen.setFocusItem(ChatScreen.getInputBox(chatScreen));
					ChatScreen.refreshSoftKeys(this.owner);
				}
			}
			return true;
		}
		return false;
	}

	/// <summary>
	/// Invoked when the item focus changes
	/// </summary>
	/// <param name="prevItem">The previously focused item</param>
	/// <param name="currFocusItem">The currently focused item</param>
	public final void onFocusChanged(Widget prevItem, Widget currFocusItem)
	{
		super.onFocusChanged(prevItem, currFocusItem);
	}
}
