package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

/**
 * A single-line text field widget that allows user to type via multiple quick key presses
 * to enter a text character from a phone number key. Each key press before a timeout has
 * expired moves onto the next character in that key's list such as a, b, c, and then
 * back to a.
 * <p>
 * The # key switches between digit, lower case and upper case input, and the * key
 * opens a dialog over the current widget. The change listener is informed when the
 * widget text changes.
 */

public class MultiTapTextField extends TextEditor {

	/*- Multi Tap Helpers ------------------------------------------------------------- */
	
	/** Current index in the list of letters assigned to the last key pressed. */
	private int keyIndex;
	
	/** Row of the key map for the last key pressed. */
	private int keyRow;

	/** Number of ticks left before the pending character is committed. */
	private int pendingTimer;
	
	/** Current phone keypad input mode integer such as 0 (0-9 digits) 1 (a-z) 2 (A-Z). */
	public int keypadMode;
	
	/** Indicator that input mode field must be drawn above the text box. */
	public boolean drawAbove;
	
	/**
	 * Map of keys to text characters. Each row starts with the key code, followed by the
	 * characters the key cycles through.
	 */
	private char keyMap[][] = {
			{'0','0','+','-','=','_','*','/','\\','|',',','.','?',':',';','\'','"','<','>','[',']','{','}','`'},
			{'1','1',' ','#','~','!','@','#','$','%','^','&','*','(',')'},
			{'2','2','a','b','c'},
			{'3','3','d','e','f'},
			{'4','4','g','h','i'},
			{'5','5','j','k','l'},
			{'6','6','m','n','o'},
			{'7','7','p','q','r','s'},
			{'8','8','t','u','v'},
			{'9','9','w','x','y','z'}};

	/** Widget that is informed when the widget text string changes. */
	public Widget changeListener;
	
	/**
	 * Not referenced by the code shown in this class.
	 */
	char symbols[] = {' ','#','~','!','@','#','$','%','^','&','*','(',')','+','-','=','_','*','/','\\',
			'|',',','.','?',':',';','\'','"','<','>','[',']','{','}','`'};
	int symbolIndex = 0;

	/*- Constructors ------------------------------------------------------------------ */

	/**
	 * Constructs a new multi-tap single-line text field.
	 * The height of the text field is the font height plus six pixels and the width
	 * is <code>135</code>.
	 *
	 * @param text Initial text to display in the text field.
	 * @param inputMode Input constraint of the text field.
	 * @param maxLength Maximum number of characters that can be entered into the text
	 * input field.
	 */
	public MultiTapTextField(String text, int inputMode, int maxLength) {

		// save field data and the maximum size of the text field
		this.inputMode = inputMode;
		this.maxLength = maxLength;
		setMargins(3, 0);
		content.disableAutoSize(false);
		// the field is editable
		editing = true;

		// only one line of text can be displayed
		setSize(135, AppManager.defaultFont.getHeight() + 6);
		// Constraint values 0 and 65536 start in lower-case letter mode; all others start in digit
		// mode.
		if (this.inputMode == TextField.PASSWORD || this.inputMode == TextField.ANY)
			this.keypadMode = 1;
		else keypadMode = 0;
		// assign member variables and add text so text is immediately aligned
		setText(text);

		// set flag to cause recalculation of size and content
		needsLayout = true;
	}

	/**
	 * Sets the text and then centers the text label vertically in the field.
	 *
	 * @param str String to set as the visible text for the text field.
	 * @param wrap Flag for whether to wrap text to the next line or truncate it.
	 */
	public final void setTextAndWrap(String str, boolean wrap) {
		// set the position and size of the widget using the new text and size
		super.setTextAndWrap(str, wrap);

		// after text has been resized, the text rich label must be realigned vertically
		RichTextLabel label = content;
		// Adding one before halving rounds the offset up, so an odd leftover height puts the extra
		// pixel above the text.
		label.setPosition(label.getX(), (height - label.getHeight() + 1) / 2);
	}

	/**
	 * Ticks loop timers used to implement multi tap capture.
	 * 
	 */
	public final void update() {
	    super.update();
		// Called once per tick; the pending character is committed when the timer counts down to
		// one.
		if (pendingTimer > 0)
		{
			pendingTimer--;
			if (pendingTimer == 1)
				commitPendingChar();
		}
	}

	/**
	 * Appends the pending character, if any, to the end of the editable text.
	 */
	private void commitPendingChar() {
		if (pendingTimer > 0)
		{
			pendingTimer = 0;
			// Committing before reading the text keeps the pending character from being lost when
			// the mode or key changes.
			setText(text + pendingChar());
		}
	}
	
	private char pendingChar() {
		// force it to upper case if in all-caps
		char c = keyChar(keyRow, keyIndex);
		// Only a to z is shifted; symbols and digits are the same in upper case.
		if (keypadMode == 2 && c >= 'a' && c <= 'z') {
			c = (char)(c - 'a' + 'A');
		}
		return c;
	}
	
	private char keyChar(int row, int col) {
		// Column 0 of each row holds the key code, so character indexes start at column 1.
		return keyMap[row][col + 1];
	}

	/**
	 * Paints the widget and, while a character is pending, draws it as a highlighted
	 * cursor.
	 *
	 * @param graphics Graphics object for this widget.
	 */
	public final void paintItems(Graphics graphics) {
		// paint all widgets as children of super class
		super.paintItems(graphics);
		
		// must be editable for cursor to be iconified
		if (!editing || !isFocused()) return;

		// draw the pending character on a blue box at the cursor
		if (pendingTimer > 0) {
			char pendingChar = pendingChar();
			Font font = graphics.getFont();
			int cursorWidth = font.charWidth(pendingChar);
			int cursorHeight = font.getHeight() + 1;
			int cursorX = getCursorX();
			// The highlight is pulled left so it stays within two pixels of the right edge.
			if (cursorX + cursorWidth > getWidth() - 2)
				cursorX = getWidth() - 2 - cursorWidth;
			int cursorY = getCursorY();
			// paint the cursor on the screen
			graphics.setColor(0x0000FF);
			graphics.fillRect(cursorX, cursorY, cursorWidth, cursorHeight);
			graphics.setColor(0xFFFFFF);
			graphics.drawChar(pendingChar, cursorX, cursorY + cursorHeight - 2,
					Graphics.LEFT | Graphics.BOTTOM);
		}
	}

	/**
	 * Paints the body of the field and, while editing, the current multi tap mode.
	 *
	 * @param graphics Graphics object for this widget.
	 */
	public final void paintBody(Graphics graphics) {
		// paint the content in the label using the style saved for the text
		super.paintBody(graphics);
		
		// must be active for cursor to be drawn
		if (!editing || !isFocused()) return;
		
		if (keypadMode != -1 && (inputMode == TextField.ANY || inputMode == TextField.PASSWORD))
		{
			String modeStr = "abc";
			if (keypadMode == 0)
				modeStr = "123";
			else if (keypadMode == 1)
				modeStr = "abc";
			else if (keypadMode == 2)
				modeStr = "ABC";
			graphics.setColor(0x00FFFFFF);
			Font font = graphics.getFont();
			int modeWidth = font.stringWidth(modeStr);
			int modeX = width - (modeWidth) - 6;
			int modeY = height;
			if (drawAbove)
				modeY = -graphics.getFont().getHeight() - 1;
			graphics.fillRoundRect(modeX, modeY, modeWidth + 4, graphics.getFont().getHeight() + 2, 4, 4);
			graphics.setColor(0x00000000);
			graphics.drawRoundRect(modeX, modeY, modeWidth + 4, graphics.getFont().getHeight() + 2, 4, 4);
			graphics.drawString(modeStr, modeX + 2, modeY + 1, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Handles a key for multi tap text input.
	 *
	 * @param keyCode Key being entered. This could be character key or number key.
	 * @param action Type of key press.
	 * @return Flag that indicates whether this widget used the key for some action.
	 */
	public boolean handleKey(int keyCode, int action) {
		// Keys are taken only while no overlay is shown, so the dialog receives input instead of
		// this field.
		if (editing && getLastOverlay() == null && (this.keypadMode != -1 || isDeleteKey(keyCode, action)))
		{
			// Key code 42 is the star key, opening the dialog only in the letter-capable modes.
			if (keyCode == Canvas.KEY_STAR && (inputMode == TextField.ANY || inputMode == TextField.PASSWORD))
			{
				// commit any pending text and check to see if the maximum length was reached
				commitPendingChar();
				// A full field swallows the key without opening the dialog.
				if (text.length() >= maxLength) return true;
				// show a dialog over the current widget
				SymbolDialog dialog = new SymbolDialog(this);
				// centered horizontally, at three fifths of the free height
				Widget parentWidget = GameApp.getCurrentScreen();
				// Example: a 240 by 320 parent and a 200 by 100 dialog give position 20 and 132.
				dialog.setPosition((parentWidget.getWidth() - dialog.getWidth()) / 2,
						(parentWidget.getHeight() - dialog.getHeight()) * 3 / 5);
				dialog.owner = parentWidget;
				dialog.owner.addOverlay(dialog);
				// event has been handled so true is returned
				return true;
			}
			
			boolean consumed = false;
			// find the key map row of the key
			int index = -1;
			for (int i = 0; i < keyMap.length; ++i)
			{
				if (keyMap[i][0] == keyCode)
				{
					index = i;
					break;
				}
			}
			// Key code 35 is the hash key; it cycles 0, 1, 2 and back to 0.
			if (keyCode == Canvas.KEY_POUND && (inputMode == TextField.ANY || inputMode == TextField.PASSWORD))
			{
				consumed = true;
				commitPendingChar();
				keypadMode = keypadMode + 1;
				if (keypadMode > 2)
					keypadMode = 0;
			}
			else if (index >= 0) {
				// A key on a full field is consumed so the parent class does not act on it.
				if (text.length() >= maxLength)
				{
					consumed = true;
				}
				else
				switch (keypadMode) {
				case 0:
					{
						// Column 0 after the key code is the key's own digit.
						char newChar = keyChar(index, 0);
						if (newChar >= '0' && newChar <= '9') {
						    setText(text + newChar);
						}
						consumed = true;
					}
					break;
				case 2:
				case 1:
					{
						if (pendingTimer > 0)
						{
							if (keyRow == index)
							{
								// The modulus is the number of characters in the row, so cycling
								// wraps back to the digit. Example: key 2 cycles 2, a, b, c, 2.
								keyIndex = (keyIndex + 1) % (keyMap[keyRow].length - 1);
								// A repeated key restarts the timer at 14 rather than 16, giving
								// later taps a shorter wait.
								pendingTimer = 14;
								consumed = true;
								break;
							}
							else
							{
								commitPendingChar();
								// Committing may fill the field, so the new key is dropped rather
								// than starting a pending character.
								if (text.length() >= maxLength)
								{
									consumed = true;
									break;
								}
							}
						}

						pendingTimer = 16;
						keyRow = index;
						// Rows with letters start at the first letter instead of the digit; every
						// row has more than two columns, so this always yields 1.
						keyIndex = keyMap[keyRow].length > 2 ? 1 : 0;
						consumed = true;
					}
					break;
				default:
					consumed = true;
					break;
				}
			}
			else {
				// Any pending character is committed before deleting, so deletion removes it
				// instead of an earlier one.
				commitPendingChar();
				if (isDeleteKey(keyCode, action))
				{

	    			String str = text;

					// delete the last character, or a whole emoji code after the last slash
		    		if (str.length() > 0)
		    		{
		    			// By default only the last character is removed.
		    			int cut = str.length() - 1;
		    			if (wordWrap)
		    			{
		    				int start = str.lastIndexOf('/');
		    				if (start >= 0 && start < cut)
		    				{
		    					int pos = UiHelper.indexOfPrefixAt(str, start + 1, EmojiPanel.emojiKeys);
		    					if (pos != -1)
		    					{
		    						// A whole emoji code is removed only when it runs exactly to
		    						// the end of the text.
		    						if (start + EmojiPanel.emojiKeys[pos].length() + 1 == str.length())
		    							cut = start;
		    					}
		    				}
		    			}
		    			
		    			str = str.substring(0, cut);
						setText(str);
		    		}
					consumed = true;
				}
			}
				
			if (consumed) return true;
		}

		// keys not used here are passed to the super class
		return super.handleKey(keyCode, action);
	}

	/**
	 * Set all characters as the visible text item for the label. The change listener is
	 * informed when the text differs from the previous text.
	 *
	 * @param str String to set as the visible text for the text field.
	 */
	public void setText(String str) {
		String oldString = text;
		// assign new string to style as text string
		super.setText(str);
		// if string has changed and listener is specified, inform listener of change
		if (changeListener != null && str != null && oldString != null && !oldString.equals(str))
			changeListener.handleEvent(oldString, this);
	}

	/**
	 * Indicates whether a key is handled as a text editing key: any key of state 2, or
	 * one of the key codes -8, 8, -12 and -12345.
	 *
	 * @param keyCode Key being entered.
	 * @param action Type of key press.
	 * @return Flag that represents whether the key is a text editing key.
	 */
	private static boolean isDeleteKey(int keyCode, int action) {
		// Returns true for any key of state 2, whatever its code.
		if (action != Canvas.LEFT && keyCode != -8 && keyCode != 8 && keyCode != -12 && keyCode != -12345) return false;
		return true;
	}

}
