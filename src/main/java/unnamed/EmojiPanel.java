/*
 * Lays out 54 emoji icons as a focusable grid in a scrolling panel, with a floating label showing
 * the focused icon's tag. Icons are tiles of one image sheet kept in a static array, so every
 * panel and drawCell share them. The constructor loads all icons, wraps each in a padded cell and
 * places it with addCell. Arrow keys move the focus through handleScrollKey, setFocusIndex scrolls
 * the focused cell into view, and onFocusChanged retitles and moves the label.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class EmojiPanel extends ScrollBar {

	private int cursorX;
	
	private int cursorY = 3;
	
	/**
	 * Stays -1 until the first cell fixes the column count and left margin.
	 */
	private int firstColumnX = -1;

	private int columnCount;

	public static final String[] emojiKeys = { "wx", "pz", "se", "fd", "dy",
			"ll", "hx", "bz", "shui", "dk", "gg", "fn", "tp", "cy", "jy",
			"ng", "kuk", "feid", "zk", "tu", "tx", "ka", "baiy", "am", "jie",
			"kun", "jk", "lh", "hanx", "db", "fendou", "zhm", "yiw", "xu",
			"yun", "zhem", "shuai", "kl", "qiao", "zj", "shan", "fad", "aiq",
			"tiao", "zhao", "mm", "zhd", "dao", "qiang", "ruo", "ws", "shl",
			"fw", "oh" };

	private static int maxCodeLength = 3;

	static {
		// longest key length plus one
		for (int i = emojiKeys.length - 1; i >= 0; i--) {
			if (maxCodeLength < emojiKeys[i].length())
				maxCodeLength = emojiKeys[i].length();
		}
		// With the shown keys the longest has six characters, so this ends at 7.
		maxCodeLength++;
	}

	private RichTextLabel tagLabel = new RichTextLabel();

	/**
	 * Replaced on the first sheet load by the sheet width divided by 9; cellHeight uses the height
	 * divided by 6.
	 */
	public static int cellWidth = 22;

	public static int cellHeight = 22;

	private static Widget[] cellIcons = new Widget[54];

	private int firstRowHeight = 0;

	public EmojiPanel() {
		String[] labels = { "\u5fae\u7b11",
				"\u6487\u5634",
				"\u8272",
				"\u53d1\u5446",
				"\u5f97\u610f",
				"\u6d41\u6cea", 
				"\u61a8\u7b11", 
				"\u95ed\u5634",
				"\u7761",
				"\u5927\u54ed",
				"\u5c34\u5c2c",
				"\u6124\u6012",
				"\u8c03\u76ae",
				"\u5472\u7259",
				"\u60ca\u8bb6",
				"\u96be\u8fc7",
				"\u9177",
				"\u975e\u5178",
				"\u6293\u72c2",
				"\u5410",
				"\u5077\u7b11",
				"\u53ef\u7231",
				"\u767d\u773c",
				"\u50b2\u6162",
				"\u9965\u997f",
				"\u56f0",
				"\u60ca\u6050",
				"\u6d41\u6c57",
				"\u61a8\u7b11",
				"\u5927\u5175",
				"\u594b\u6597",
				"\u5492\u9a82",
				"\u7591\u95ee",
				"\u5618",
				"\u6655",
				"\u6298\u78e8",
				"\u8870",
				"\u9ab7\u9ac5",
				"\u6572\u6253",
				"\u518d\u89c1",
				"\u95ea\u4eba",
				"\u53d1\u6296",
				"\u7231\u60c5",
				"\u8df3",
				"\u627e",
				"\u7f8e\u7709",
				"\u70b8\u5f39",
				"\u5200",
				"\u5f3a",
				"\u5f31",
				"\u63e1\u624b",
				"\u80dc\u5229",
				"\u98de\u543b",
				"\u7a9d\u706b"};
		// All icons are loaded first so each cell below can read its icon's size.
		for (int i = 0; i < 54; i++) {
			loadCell(i);
		}
		for (int i = 0; i < 54; i++) {
			Widget icon = cellIcons[i];
			Widget cell = new Widget();
			cell.focusedBorder = 0x99ee88;
			cell.focusedFill = 0xdcffba;
			// Two pixels of padding on every side: the cell is 4 larger and the icon sits at (2,
			// 2).
			cell.setSize(icon.getWidth() + 4, icon.getHeight() + 4);
			icon.setPosition(2, 2);
			cell.addChild(icon);
			addCell(cell);
			if (firstRowHeight == 0)
				firstRowHeight = cell.getWidth();
		}
		tagLabel.foreground = 0x2f5d59;
		tagLabel.border = 0x99ee88;
		tagLabel.wordWrap = false;
		tagLabel.textColor = 0x99ee88;
		tagLabel.setText(emojiTag(getFocusIndex()));
		tagLabel.setSize(tagLabel.getWidth() + 8, tagLabel.getHeight() + 2);
		tagLabel.setAlignment(Graphics.HCENTER);
		Widget focus = getFocusedChild();
		tagLabel.setPosition(labelX(focus), labelY(focus));
		addChild(tagLabel);
		setKeyMapping(0, 0);
	}

	private void addCell(Widget cell) {
		int barWidth = this.barWidth;
		if (firstColumnX == -1) {
			// fit 9, 6 or 3 columns and center the grid
			columnCount = (getWidth() - barWidth) / cell.getWidth();
			// E.g. width 176, barWidth 6 and 26-pixel cells give 170 / 26 = 6 columns and a left
			// margin of (170 - 156) / 2 = 7; fewer than three fitting cells still yields 3.
			if (columnCount >= 9)
				columnCount = 9;
			else if (columnCount >= 6)
				columnCount = 6;
			else
				columnCount = 3;
			firstColumnX = (getWidth() - barWidth - columnCount * cell.getWidth()) / 2;
			cursorX = firstColumnX;
		}
		// The right limit mirrors the left margin: above, after six cells cursorX is 163 and 163 +
		// 26 > 163, so the seventh cell starts row two.
		if (cursorX + cell.getWidth() > getWidth() - barWidth - firstColumnX) {
			cursorX = firstColumnX;
			cursorY += cell.getHeight();
		}
		cell.setPosition(cursorX, cursorY);
		cursorX += cell.getWidth();
		setSize(getWidth(), cursorY + cell.getHeight());
		addChild(cell);
		contentLength = cursorY + cell.getHeight();
		// One scroll step is one cell height, and the panel height is the content plus a margin
		// above and below.
		step = cell.getHeight();
		setSize(getWidth(), contentLength + 2 * marginY);
	}

	private static void loadCell(int i) {
		if (i < 0 || i >= 54)
			return;
		int j = 0;
		// reuse the image of an already loaded cell
		while (j < 54) {
			if (cellIcons[j] == null) {
				j++;
				continue;
			}
			TileSprite sprite = new TileSprite();
			Image image = ((TileSprite) cellIcons[j]).image;
			// The sheet is split by the same 9 and 6 used for cellWidth and cellHeight, and frame
			// i selects this icon.
			sprite.configure(image, 0, 0, image.getWidth(), image.getHeight(),9, 6);
			sprite.setFrame(i);
			cellIcons[i] = sprite;
			break;
		}
		if (cellIcons[i] == null) {
			Image image = DataReader.loadImages(new int[] { 12 }, "/comm.pak")[0];
			TileSprite sprite = new TileSprite();
			sprite.configure(image, 0, 0, image.getWidth(), image.getHeight(),9, 6);
			sprite.setFrame(i);
			cellIcons[i] = sprite;
			cellWidth = image.getWidth() / 9;
			cellHeight = image.getHeight() / 6;
		}
	}

	public static void drawCell(Graphics graphics, int i) {
		if (i < 0 || i >= 54)
			return;
		// Loads lazily, so drawCell works before any panel is built.
		if (cellIcons[i] == null)
			loadCell(i);
		cellIcons[i].paint(graphics);
	}

	public final void update() {
		super.update();
		onOffsetChanged();

	}

	/**
	 * E.g. index 0 gives "/wx"; an index outside the keys gives an empty string.
	 */
	public static  String emojiTag(int i) {
		String path = "";
		if (i >= 0 && i < emojiKeys.length) {
			path = new StringBuffer().append('/').append(emojiKeys[i]).toString();
		}
		return path;
	}

	public final boolean handleScrollKey(int keyCode, int action) {
		int index;
		int column = (index = getFocusIndex()) % columnCount;
		int row = index / columnCount;
		switch (action) {
		case Canvas.UP:
			if (index < 0 || index >= 54)
				break;
			// E.g. 9 columns, index 2: target -7 is negative, rows is 6, 6 * 9 + 2 = 56 is past
			// the end, so focus goes to 5 * 9 + 2 = 47.
			row--;
			int target;
			int rows;
			// moving up from the top row wraps to the last row holding this column
			if ((target = row * columnCount + column) < 0&& (target = (rows = (emojiKeys.length + columnCount - 1)/ columnCount)* columnCount + column) >= emojiKeys.length)
				target = (rows - 1) * columnCount + column;
			if (target >= 0) {
				setFocusIndex(target);
				onFocusChanged(null, getFocusedChild());
				return true;
			}
			break;
		case Canvas.LEFT:
			int previous = index;
			if (index == 0)previous = emojiKeys.length - 1;
			else
				previous--;
			setFocusIndex(previous);
			onFocusChanged(null, getFocusedChild());
			return true;
		case Canvas.DOWN:
			if (index < 0 || index >= 54)
				break;
			row++;
			// Below the last row the focus wraps to the same column in the top row, e.g. 50 with 9
			// columns goes to 5.
			if ((target = row * columnCount + column) >= 54)
				target = column;
			if (target < 54) {
				setFocusIndex(target);
				onFocusChanged(null, getFocusedChild());
				return true;
			}
			break;
		case Canvas.RIGHT:
			int next = index;
			if (index == emojiKeys.length - 1)next = 0;
			else
				next++;
			setFocusIndex(next);
			onFocusChanged(null, getFocusedChild());
			return true;
		}
		// Other actions, and UP or DOWN with a focus index outside 0 to 53, fall back to the
		// superclass.
		return super.handleScrollKey(keyCode, action);
	}

 	public final void setFocusIndex(int index) {
		super.setFocusIndex(index);
		// E.g. offset 0, areaHeight 200 and a cell at y 190, height 26 give overflow 16 and offset
		// 16; a cell above the view scrolls 3 pixels past its top.
		int focusY = getFocusedChild().getY();
		int relTop = focusY - offset;
		int bottomEdge = getFocusedChild().getY() + getFocusedChild().getHeight();
		int scrollOffset = offset;
		int overflow = bottomEdge - (scrollOffset + areaHeight);
		// scroll so the focused cell stays visible
		if (relTop < 0) {
			setOffset(offset + relTop - 3);
			return;
		}
		if (overflow > 0) {
			setOffset(offset + overflow);
		}
	}

	public final void onFocusChanged(Widget oldFocus, Widget newFocus) {
		super.onFocusChanged(oldFocus, newFocus);
		int index = getFocusIndex();
		tagLabel.setText(emojiTag(index));
		tagLabel.setSize(tagLabel.getWidth() + 8, tagLabel.getHeight() + 2);
		Widget focus = getFocusedChild();
		// last column: keep the label inside the right edge
		if ((index + 1) % columnCount == 0)
			tagLabel.setPosition(width - tagLabel.getWidth() - 4, labelY(focus));
		else
			tagLabel.setPosition(labelX(focus), labelY(focus));
	}

	/**
	 * Places the label one pixel right of the icon, or flush against its left side when that would
	 * cross the panel width.
	 */
	private int labelX(Widget icon) {
		int x;
		if ((x = icon.getX() + icon.getWidth() + 1) + tagLabel.getWidth() > width)
			x = icon.getX() - tagLabel.getWidth();
		return x;
	}

	/**
	 * Places the label just above the icon, or just below it when that would go above zero.
	 */
	private int labelY(Widget icon) {
		int y;
		if ((y = icon.getY() - tagLabel.getHeight()) < 0)
			y = icon.getY() + icon.getHeight();
		return y;
	}
}
