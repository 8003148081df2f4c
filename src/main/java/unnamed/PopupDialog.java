package unnamed;

import javax.microedition.lcdui.Graphics;

/// <summary>
/// A command dialog
/// </summary>
public class PopupDialog extends CommandBar
{
	private Widget noCommand = new RichTextLabel("否");
	private Widget yesCommand = new RichTextLabel("是");

	public Object context;
	public Object value;
	public long timeoutMillis = -1L;
	public boolean expired;
	/** True until the dialog is answered; a thread waiting on the answer polls it. */
	public boolean waiting = true;

	protected Widget owner;
	public long startTime;
	private boolean autoDismiss = true;
	protected ImageSprite background;
	private Widget contentItem;

	/// <summary>
	/// A simple dialog
	/// </summary>
	/// <param name="listener">The element to listen to dialog events</param>
	/// <param name="context">The dialog context object</param>
	public PopupDialog(Widget listener, Object context)
	{
		this.barHeightMode = 1;
		this.background = new ImageSprite();
		this.addChild(this.background);
		this.setListener(listener);
		this.context = context;
		// The two labels are passed in swapped order; the override below swaps them back when
		// storing them.
		this.setCommands(this.yesCommand, this.noCommand);
		this.setColors(null);
		this.setBarHeight(this.barStyle, -1);
		// Default height is three quarters of the engine height, e.g. 640 gives 480.
		this.setSize(this.width, AppManager.engine.getHeight() * 15 / 20);
	}

	/// <summary>
	/// Sets the left and right command action
	/// </summary>
	/// <param name="leftItem">The left button</param>
	/// <param name="rightItem">The right button</param>
	public void setCommands(Widget leftItem, Widget rightItem)
	{
		super.setCommands(leftItem, rightItem);
		// Stores the arguments crosswise, so noCommand holds rightItem and yesCommand holds
		// leftItem; handleEvent matches against these fields.
		this.noCommand = rightItem;
		this.yesCommand = leftItem;
		// Dialog commands take no button row height.
		this.bottomBarHeight = 0;
	}

	/// <summary>
	/// Creates a text prompt
	/// </summary>
	/// <param name="content">The content</param>
	/// <returns>The text editor prompt</returns>
	public final TextEditor createEditor(String content)
	{
		return this.buildEditor(content, true);
	}

	/// <summary>
	/// Creates a read-only text prompt and places it in the dialog
	/// </summary>
	/// <param name="content">The content</param>
	/// <returns>The text editor prompt</returns>
	private TextEditor buildEditor(String content, boolean isAutoWrap)
	{
		TextEditor editor = new TextEditor();
		editor.setMargins(20, 30);
		editor.setTextAndWrap(content, isAutoWrap);
		int width = editor.getWidth();
		editor.setSize(width, editor.content.getHeight() + 2 * editor.marginY);
		editor.editing = false;
		// A single-line prompt uses alignment 1; longer text keeps the editor's default.
		if (editor.content.lines.length == 1)
		{
			editor.content.setAlignment(Graphics.HCENTER);
		}
		editor.setTextColor(0xFFDE00);
		Widget item = editor;
		// Only one content item is kept; the previous one is removed before the new one is added.
		if (this.contentItem != null)
		{
			this.removeChild(this.contentItem);
		}
		this.contentItem = item;
		if (item != null)
		{
			// The dialog takes the content's size, replacing the default height set in the
			// constructor.
			this.setSize(item.getWidth(), item.getHeight());
			this.addChild(item);
			this.refreshFocus();
		}
		return editor;
	}

	/// <summary>
	/// Sets content size
	/// </summary>
	/// <param name="width">The width</param>
	/// <param name="height">The height</param>
	public final void setSize(int width, int height)
	{
		super.setSize(width, height);
		if (this.background != null)
		{
			this.background.setSize(width, height);
		}
	}

	/// <summary>
	/// Handles command events
	/// </summary>
	/// <param name="eventData">The event object data</param>
	/// <param name="itemSelected">The item that was selected</param>
	///	<returns>True if the event was handled. False otherwise</returns>
	public boolean handleEvent(Object eventData, Widget itemSelected)
	{
		// Without a listener, events go to the base class first, and the dialog dismisses itself
		// if that handles them.
		if (this.listener == null && super.handleEvent(eventData, itemSelected))
		{
			if (this.autoDismiss)
			{
				this.detach();
			}
			return true;
		}
		if (this.noCommand != null && this.noCommand.equals(eventData))
		{
			// The listener is read before detach, because detach clears it.
			Widget listener = this.listener;
			if (this.autoDismiss)
			{
				this.detach();
			}
			// This command forwards value, and nothing if value is null.
			if (listener != null && this.value != null)
			{
				listener.handleEvent(this.value, itemSelected);
			}
			return true;
		}
		if (this.yesCommand != null && this.yesCommand.equals(eventData))
		{
			Widget listener = this.listener;
			if (this.autoDismiss)
			{
				this.detach();
			}
			Object result;
			// Forwards context, or the label itself when there is no context.
			if ((result = this.context) == null)
			{
				result = this.yesCommand;
			}
			if (listener != null && result != null)
			{
				listener.handleEvent(result, itemSelected);
			}
			return true;
		}
		if (this.centerCommand != null && this.centerCommand.equals(eventData))
		{
			Widget listener = this.listener;
			if (this.autoDismiss)
			{
				this.detach();
			}
			if (listener != null && this.centerCommand != null)
			{
				listener.handleEvent(this.centerCommand, itemSelected);
			}
			return true;
		}
		return false;
	}

	/// <summary>
	/// Displays the dialog with the parent list
	/// </summary>
	public final void showFocused()
	{
		this.setOwner(this.listener);
	}

	/// <summary>
	/// Sets the dialog owner
	/// </summary>
	/// <param name="owner">The owner element</param>
	public final void setOwner(Widget owner)
	{
		if (this.owner != null)
		{
			this.owner.removeOverlay(this);
		}
		this.owner = owner;
		if (this.owner != null)
		{
			// Sits just above the owner's bottom bar: owner height minus bar height minus dialog
			// height, e.g. 320 - 30 - 100 = 190.
			this.setPosition(0, this.owner.getHeight() - (this.owner instanceof CommandBar ? ((CommandBar) this.owner).getBarHeight() : CommandBar.defaultBarHeight) - this.getHeight());
			// Removed first so the dialog is not added to the owner's overlays twice.
			if (this.owner.getOverlayCount() > 0)
			{
				this.owner.removeOverlay(this);
			}
			this.owner.addOverlay(this);
		}
	}

	/// <summary>
	/// Checks if the dialog is detached
	/// </summary>
	/// <returns>True if the dialog is detached. False otherwise</returns>
	public final boolean isDetached()
	{
		if (this.owner == null)
		{
			return true;
		}
		return false;
	}

	/// <summary>
	/// Hides the displayed dialog
	/// </summary>
	public void detach()
	{
		if (this.owner != null)
		{
			this.owner.removeOverlay(this);
		}
		this.owner = null;
		this.listener = null;
	}

	/// <summary>
	/// Periodically called; dismisses the dialog once its timeout has passed
	/// </summary>
	public final void update()
	{
		super.update();
		// A negative timeout means the dialog never expires on its own.
		if (this.timeoutMillis >= 0L)
		{
			// When expired is set, timeoutMillis counts down 100 per call instead of comparing
			// against the clock.
			if (this.expired)
			{
				this.timeoutMillis -= 100L;
				if (this.timeoutMillis < 0L)
				{
					this.detach();
				}
				return;
			}
			// Wall-clock timeout measured from startTime.
			if (System.currentTimeMillis() - this.startTime > this.timeoutMillis)
			{
				this.detach();
			}
		}
	}

	public static PopupDialog showConfirm(String prompt)
	{
		PopupDialog dialog = new PopupDialog(AppManager.getCurrentScreen(), null);
		dialog.buildEditor(prompt, true);
		// Passing null as the second command leaves only the confirm button.
		dialog.setCommands(new RichTextLabel("确定"), null);
		dialog.showFocused();
		AppManager.setCurrent(AppManager.getCurrentScreen());
		return dialog;
	}
}
