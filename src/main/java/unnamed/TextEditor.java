package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/// <summary>
/// A multiline text area
/// </summary>
public class TextEditor extends ScrollBar implements CommandListener
{
	boolean editing = false;
	private Command cancelCommand;
	private Command okCommand;
	public boolean wordWrap;
	private long lastTick;
	public long lineScrollDelay;

	/**
	 * The label holds the wrapped lines that the cursor logic below indexes into.
	 */
	public final RichTextLabel content = new RichTextLabel("");
	public String text;
	protected int inputMode = 0;
	private String boxText = "";
	/**
	 * The TextBox is capped at this many characters; longer text is cut before opening.
	 */
	protected int maxLength = 300;
	public boolean drawBorder;
	int borderColor = 0x5CC3C4;
	int backgroundColor = 0x4B8676;
	private int textColor = 0xFFFFFF;
	private int cursorOffset;
	private int cursorLine;
	public boolean lineScrolling;
	private int waitCounter;
	private int unusedCounter = 0;
	private int lineIndex = 0;
	public Command[] extraCommands;
	public CommandListener commandListener;
	public boolean showDefaultCommands = true;
	/**
	 * The offset to scroll toward a line at a time, or -1 when nothing is pending.
	 */
	private int pendingLine = -1;

	/// <summary>
	/// Constructor
	/// </summary>
	public TextEditor()
	{
		this.setTextColor(0);
		this.content.setAlignment(Graphics.LEFT);
		this.content.setBounds(this.originX, this.originY, this.areaWidth, this.areaHeight);
		this.addChild(this.content);
	}

	/// <summary>
	/// Changes the text color
	/// </summary>
	/// <param name="color">The text color</param>
	public final void setTextColor(int color)
	{
		this.content.foreground = color;
	}

	/// <summary>
	/// Strips newlines
	/// </summary>
	/// <param name="text">The text containing newlines</param>
	/// <returns>The text with newlines replaced by spaces</returns>
	public static String stripNewlines(String text)
	{
		// Each line break character becomes one space, so CRLF becomes two spaces.
		return text.replace('\n', ' ').replace('\r', ' ');
	}

	/// <summary>
	/// The input command and callback handler
	/// </summary>
	/// <param name="command">The command</param>
	/// <param name="screen">The item where the event originated</param>
	public void commandAction(Command command, Displayable screen)
	{
		if (command == this.cancelCommand)
		{
			AppManager.setCurrent(AppManager.engine);
			return;
		}
		if (command == this.okCommand)
		{
			if (screen instanceof TextBox)
			{
				// Line breaks from the native box are flattened before rewrapping, so the stored
				// text is one paragraph.
				this.setTextAndWrap(stripNewlines(((TextBox) screen).getString()), this.wordWrap);
				this.updateCursorPosition();
			}
			this.setOffset(0);
			AppManager.setCurrent(AppManager.engine);
			return;
		}
		if (this.commandListener != null)
		{
			this.commandListener.commandAction(command, screen);
		}
	}

	/// <summary>
	/// Moves the cursor to the end of the last line
	/// </summary>
	private void updateCursorPosition()
	{
		String[] lines;
		if ((lines = this.content.lines) == null || lines.length == 0)
		{
			this.cursorOffset = (this.cursorLine = 0);
			return;
		}
		this.cursorLine = lines.length - 1;
		this.cursorOffset = lines[this.cursorLine].length();
	}

	/// <summary>
	/// Sets the text data
	/// </summary>
	/// <param name="content">The string content</param>
	public void setText(String content)
	{
		this.setTextAndWrap(content, this.wordWrap);
	}

	/// <summary>
	/// Sets the text data
	/// </summary>
	/// <param name="content">The string content</param>
	/// <param name="wordWrap">True to enable word wrapping. False otherwise</param>
	public void setTextAndWrap(String content, boolean wordWrap)
	{
		if (content == null)
		{
			content = "";
		}
		this.text = content;
		this.wordWrap = wordWrap;
		this.content.setBounds(this.originX, this.originY, this.areaWidth, this.areaHeight);
		String text = content;
		// In this input mode the display shows one asterisk per character, but text keeps the real
		// content.
		if (this.inputMode == TextField.PASSWORD)
		{
			text = "";
			for (int i = 0; i < content.length(); i++)
			{
				text = text + '*';
			}
		}
		this.content.setText(text, this.areaWidth, wordWrap);
		// If the text overflows, it is wrapped again with the scrollbar's width reserved, since
		// the bar now takes space.
		if (!this.hidden && this.areaHeight < this.content.getHeight())
		{
			this.content.setText(text, this.areaWidth - this.barWidth, wordWrap);
		}
		this.contentLength = this.content.getHeight();
		// Setting new text always scrolls to the top and moves the cursor to the end of the last
		// line.
		this.setOffset(0);
		this.updateCursorPosition();
	}

	/// <summary>
	/// Checks if the text cursor is within the bounds of the view port
	/// </summary>
	/// <returns> True if the text cursor is visible within the view port. False otherwise</returns> 
	private boolean isCursorVisible()
	{
		Font font;
		int cursorTop;
		int fontHeight = (font = this.content.font).getHeight();
		int yOffset = this.content.getY() + this.content.padding;
		String[] lines = this.content.lines;
		for (int i = 0; i < this.cursorLine; i++)
		{
			yOffset += UiHelper.getStringHeight(lines[i], font, this.wordWrap) + 1;
		}
		int underlineOffset = 0;
		if (this.cursorLine < lines.length)
		{
			// Centres the cursor's font height within the line, which may be taller than the font.
			underlineOffset = (UiHelper.getStringHeight(lines[this.cursorLine], font, this.wordWrap) + 1 - fontHeight) / 2;
		}
		// The cursor counts as visible only if both its top and its bottom lie inside the scrolled
		// window.
		if ((cursorTop = yOffset + underlineOffset) < this.offset || cursorTop + fontHeight > this.offset + this.areaHeight)
		{
			return false;
		}
		return true;
	}

	/// <summary>
	/// Returns the next cursor offset on the current line, skipping over emoticon codes
	/// </summary>
	/// <returns>The next cursor offset, or -1 if the cursor cannot move right</returns>
	private int findNextCursorOffset()
	{
		String[] lines;
		String lineText;
		int offset;
		if ((lines = this.content.lines) != null)
		{
			if (this.cursorLine >= 0 && this.cursorLine < lines.length)
			{
				if ((lineText = lines[this.cursorLine]) != null && this.cursorOffset < lineText.length())
				{
					// Steps past positions inside a '#dd' code, so the cursor never lands between
					// '#' and its digits.
					for (offset = this.cursorOffset + 1; isInsideCode(lineText, offset); offset++)
					{
					}
					return offset;
				}
			}
		}
		return -1;
	}

	/// <summary>
	/// Checks whether an index falls inside a '#' code followed by two digits
	/// </summary>
	/// <param name="text">The string to check</param>
	/// <param name="index">The position where to check the string</param>
	/// <returns>True if the index is one or two characters after such a '#'. False otherwise</returns>
	private static boolean isInsideCode(String text, int index)
	{
		if (index != 0 && index < text.length())
		{
			int num;
			// Needs '#' followed by two digits, e.g. in "a#12b" indices 2 and 3 are inside and 1
			// and 4 are not.
			if ((num = text.lastIndexOf('#', index)) != -1 && text.length() >= num + 3 && Character.isDigit(text.charAt(num + 1)) && Character.isDigit(text.charAt(num + 2)))
			{
				// Offsets 1 and 2 after '#' are inside the code; '#' itself at offset 0 is a valid
				// stop.
				if ((num = index - num) == 1 || num == 2)
				{
					return true;
				}
				return false;
			}
			return false;
		}
		return false;
	}

	/// <summary>
	/// Handles key-related events
	/// </summary>
	/// <param name="keyCode">The key being pressed</param>
	/// <param name="action">The action related to the key</param>
	/// <returns>True if the key event was handled. False otherwise</returns>
	public boolean handleKey(int keyCode, int action)
	{
		if (super.handleKey(keyCode, action))
		{
			return true;
		}
		if (this.text != null)
		{
			switch (action)
			{
			case Canvas.LEFT:
				if (this.editing)
				{
					if (this.cursorOffset > 0)
					{
						int caret = -1;
						String[] lines;
						if ((lines = this.content.lines) != null && this.cursorLine >= 0 && this.cursorLine < lines.length)
						{
							String lineText;
							if ((lineText = lines[this.cursorLine]) != null && this.cursorOffset > 0)
							{
								int position;
								// Moves left past any code interior, landing on its '#'.
								for (position = this.cursorOffset - 1; isInsideCode(lineText, position); position--)
								{
								}
								caret = position;
							}
						}
						if (caret != -1)
						{
							this.cursorOffset = caret;
						}
						// Returning whether the cursor is visible passes keys through to scrolling
						// when it has left the view.
						return this.isCursorVisible();
					}
					return false;
				}
				break;
			case Canvas.RIGHT:
				if (this.editing)
				{
					String[] lines;
					if ((lines = this.content.lines) == null || this.cursorLine >= lines.length || this.cursorOffset >= lines[this.cursorLine].length())
					{
						return false;
					}
					int nextOffset;
					if ((nextOffset = this.findNextCursorOffset()) != -1)
					{
						this.cursorOffset = nextOffset;
					}
					return this.isCursorVisible();
				}
				break;
			case Canvas.UP:
				if (this.editing)
				{
					String[] lines = this.content.lines;
					if (this.cursorLine > 0)
					{
						this.cursorLine--;
						// Clamps the column to the shorter line, then moves out of any code it
						// landed in.
						if (this.cursorOffset > lines[this.cursorLine].length())
						{
							this.cursorOffset = lines[this.cursorLine].length();
						}
						int nextOffset;
						if (isInsideCode(lines[this.cursorLine], this.cursorOffset) && (nextOffset = this.findNextCursorOffset()) != -1)
						{
							this.cursorOffset = nextOffset;
						}
						return this.isCursorVisible();
					}
					return false;
				}
				break;
			case Canvas.DOWN:
				if (this.editing)
				{
					String[] lines;
					if ((lines = this.content.lines) == null || this.cursorLine + 1 >= lines.length)
					{
						return false;
					}
					this.cursorLine++;
					if (this.cursorOffset > lines[this.cursorLine].length())
					{
						this.cursorOffset = lines[this.cursorLine].length();
					}
					int nextOffset;
					if (isInsideCode(lines[this.cursorLine], this.cursorOffset) && (nextOffset = this.findNextCursorOffset()) != -1)
					{
						this.cursorOffset = nextOffset;
					}
					return this.isCursorVisible();
				}
				break;
			case Canvas.FIRE:
				if (this.editing)
				{
					this.showEditor();
					return true;
				}
				break;
			default:
				return false;
			}
		}
		return false;
	}

	/// <summary>
	/// Retrieves the maximum content length when editing text
	/// </summary>
	/// <returns>The maximum text length</returns>
	public final int getMaxLength()
	{
		return this.maxLength;
	}

	/// <summary>
	/// Enters edit mode
	/// </summary>
	public final void showEditor()
	{
		this.openTextBox(this.boxText, RichTextLabel.stripMetaTags(this.text), this.maxLength, this.inputMode);
	}

	/// <summary>
	/// Enters edit mode
	/// </summary>
	/// <param name="boxText">The text to use inside the text box</param>
	public final void editWith(String boxText)
	{
		this.openTextBox(this.boxText, boxText, this.maxLength, this.inputMode);
	}

	/// <summary>
	/// Opens the text editor
	/// </summary>
	/// <param name="boxText">The hint text</param>
	/// <param name="content">The content</param>
	/// <param name="maxLength">The maximum content length</param>
	/// <param name="inputMode">The input mode</param>
	private void openTextBox(String boxText, String content, int maxLength, int inputMode)
	{
		if (!this.editing)
		{
			return;
		}
		this.maxLength = maxLength;
		// Truncates longer text so the TextBox accepts it.
		if (content != null && content.length() > maxLength)
		{
			content = content.substring(0, maxLength);
		}
		TextBox textBox = new TextBox(boxText, content, maxLength, inputMode);
		if (this.showDefaultCommands)
		{
			if (this.cancelCommand == null)
			{
				this.cancelCommand = new Command("取消", Command.BACK, 2);
			}
			if (this.okCommand == null)
			{
				this.okCommand = new Command("确定", Command.OK, 1);
			}
			textBox.addCommand(this.cancelCommand);
			textBox.addCommand(this.okCommand);
		}
		// Extra commands are added even when the default OK and cancel commands are off.
		for (int i = 0; i < (this.extraCommands != null ? this.extraCommands.length : 0); i++)
		{
			textBox.addCommand(this.extraCommands[i]);
		}
		// All commands arrive here; ones other than OK and cancel go to commandListener.
		textBox.setCommandListener(this);
		AppManager.setCurrent(textBox);
	}

	/// <summary>
	/// Periodically refreshes the text editor and advances automatic scrolling
	/// </summary>
	public void update()
	{
		super.update();
		if (this.editing && this.isFocused())
		{
			GameCanvas.getInstance().clearRepaintPending();
		}
		if (this.lineScrolling)
		{
			long currentTick = System.currentTimeMillis();
			if (this.lastTick == 0L)
			{
				this.lastTick = currentTick;
			}
			else if (currentTick - this.lastTick > this.lineScrollDelay)
			{
				this.lastTick = currentTick;
				int totalScrollableHeight = super.contentLength - super.areaHeight;
				this.pendingLine = super.offset;
				// At the top, the first ticks are skipped through waitCounter before scrolling
				// starts.
				if (this.pendingLine == 0)
				{
					if (++this.waitCounter <= 0)
					{
						return;
					}
					this.waitCounter = 0;
				}
				int lineHeight = 0;
				if (this.content != null && this.content.lineHeights != null && this.lineIndex + 1 < this.content.lineHeights.length)
				{
					// Each step advances by the next value in lineHeights plus one pixel, used as a
					// line height.
					lineHeight = this.content.lineHeights[++this.lineIndex] + 1;
				}
				this.pendingLine += lineHeight;
				// No more lines: after the counter wait, return to the top, start again from the
				// first line and call onScrollRestart.
				if (lineHeight == 0)
				{
					if (++this.waitCounter >= 0)
					{
						this.waitCounter = 0;
						this.lineIndex = 0;
						this.setOffset(0);
						this.onScrollRestart();
					}
					return;
				}
				else if (this.pendingLine >= totalScrollableHeight)
				{
					this.setOffset(totalScrollableHeight);
					this.pendingLine = -1;
				}
			}
		}
		if (this.pendingLine != -1 && super.offset != this.pendingLine)
		{
			// Scrolls one pixel per call toward pendingLine, giving a smooth scroll.
			this.setOffset(super.offset + 1);
			if (super.offset == this.pendingLine)
			{
				this.pendingLine = -1;
			}
		}
	}

	/// <summary>
	/// Called when automatic scrolling has reached the end and returned to the top
	/// </summary>
	public void onScrollRestart()
	{
	}

	/// <summary>
	/// Draws the optional border, then the editor
	/// </summary>
	/// <param name="g">The graphics buffer</param>
	public final void paintOverlay(Graphics g)
	{
		if (this.drawBorder)
		{
			UiHelper.drawBevelBox(g, 0, 0, this.width - 1, this.height, this.borderColor, this.backgroundColor, this.textColor, 2);
		}
		super.paintOverlay(g);
	}

	/// <summary>
	/// Draws the content and, while editing, a blinking cursor
	/// </summary>
	/// <param name="g">The graphics buffer</param>
	public void paintItems(Graphics g)
	{
		super.paintItems(g);
		// The cursor shows for 1000 ms of every 1500 ms cycle.
		if (this.editing && this.isFocused() && System.currentTimeMillis() % 1500L < 1000L)
		{
			g.setColor(0x4444FF);
			int xCoord;
			int yCoord;
			xCoord = this.getCursorX();
			yCoord = this.getCursorY();
			g.drawLine(xCoord, yCoord + 1, xCoord, yCoord + this.content.font.getHeight() - 1);
		}
	}

	/// <summary>
	/// Gets the cursor x coordinate
	/// </summary>
	/// <returns>The x coordinate of the cursor</returns>
	public final int getCursorX()
	{
		String[] lines = this.content.lines;
		Font font = this.content.font;
		String lineText;
		if (lines != null && this.cursorLine < lines.length)
		{
			lineText = lines[this.cursorLine];
		}
		else
		{
			// Out-of-range values are reset here as a side effect, so this getter changes cursor
			// state.
			this.cursorLine = 0;
			lineText = "";
		}
		if (this.cursorOffset > lineText.length())
		{
			this.cursorOffset = lineText.length();
		}
		int caretX = this.content.getX();
		if (this.cursorOffset > 0)
		{
			caretX += UiHelper.getStringWidth(lineText.substring(0, this.cursorOffset), font, this.wordWrap);
		}
		else
		{
			// At offset zero the caret is moved one pixel right of the content edge.
			caretX++;
		}
		// Kept two pixels inside the right padding so it stays drawn.
		if (caretX > this.width - this.marginX - 2)
		{
			caretX = this.width - this.marginX - 2;
		}
		return caretX;
	}

	/// <summary>
	/// Gets the cursor y coordinate
	/// </summary>
	/// <returns>The y coordinate of the cursor</returns>
	public final int getCursorY()
	{
		Font font = this.content.font;
		String[] lines = this.content.lines;
		int caretY = this.content.getY() + this.content.padding;
		if (lines != null && this.cursorLine < lines.length)
		{
			for (int i = 0; i < this.cursorLine; i++)
			{
				caretY += UiHelper.getStringHeight(lines[i], font, this.wordWrap) + 1;
			}
		}
		int verticalMargin = 0;
		if (lines != null && this.cursorLine < lines.length)
		{
			verticalMargin = (UiHelper.getStringHeight(lines[this.cursorLine], font, this.wordWrap) + 1 - font.getHeight()) / 2;
		}
		caretY += verticalMargin;
		return caretY;
	}
}
