/*
 * Turns the tree of the current Session into a list of positioned boxes, paints the visible ones
 * with the focus highlight and a scroll bar, and moves the focus and the scroll offset when the
 * navigation methods are called. paint lays the page out again whenever a different or not yet
 * laid-out session arrives, and only in that case applies the history values held in restoreIndex,
 * restoreFlags and restoreCell. Layout also records the vertical extent that each entry of
 * Session.focusableNodes covers. The move and scroll methods compare these extents with scrollY to
 * decide whether to focus a node or to scroll by one step. Until the first paint, page is null and
 * every move method returns false.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Lays out and paints the current page, scrolls it and moves the focus between its links, inputs
 * and selects. The focus is kept in Session.focus and Session.focusIndex; Session.focusableNodes lists
 * the focusable nodes in page order.
 */
public final class PageView {

	/** Focus, checked flags and scroll position to restore on the next new page (history). */
	public int restoreIndex = -1;
	/**
	 * Integers applied in order to page.toggles; 1 sets checked and any other value clears it.
	 */
	public Vector restoreFlags;
	/**
	 * Only its row is read, and it is used as the scroll offset in pixels.
	 */
	public Cell restoreCell;

	/**
	 * Box kinds; the kind picks the branch of paintBox.
	 */
	private static final int TEXT = 0;
	private static final int INPUT = 1;
	private static final int SELECT = 2;
	private static final int IMAGE = 3;

	/**
	 * Gap in pixels on the left, right, top and bottom of the content.
	 */
	private static final int MARGIN = 2;
	/**
	 * Width of the scroll bar strip, which is also kept out of the line width.
	 */
	private static final int BAR = 3;
	private static final int PAGE_COLOR = 0xFFFFFF;
	private static final int PLAIN_COLOR = 0x000000;
	private static final int LINK_COLOR = 0x0033CC;

	/**
	 * Screen rectangle the page is painted into; width and height also drive layout and scrolling.
	 */
	private short x;
	private short y;
	private short width;
	private short height;

	private int fontSize = Font.SIZE_MEDIUM;
	private boolean underlineLinks = true;
	private boolean loadImages = true;
	private int highlightColor = 0xFFFFFF;
	private int borderColor = 0x87D881;
	private int textColor = 0xCCCCCC;
	private int imageFill = 0x0000FF;
	private int imageMark = 0x000000;
	private int selectionFill = 0x800000;
	private int selectionText = 0xFFFFFF;
	private boolean cursorVisible;

	/** the page last laid out */
	private Session page;
	/**
	 * Pixel offset of the screen top within the content. clampScroll keeps it between 0 and
	 * contentHeight - height, and at 0 when the content is shorter than the screen.
	 */
	private int scrollY;
	/**
	 * Total laid-out height, including the top and bottom margins.
	 */
	private int contentHeight;
	/**
	 * Boxes in layout order, which is also the order they are painted in.
	 */
	private Vector boxes = new Vector();
	// extent of each focusable node, by its ordinal; -1 when it has no box
	private int[] focusTop = new int[0];
	/**
	 * One past the lowest pixel row of the node's boxes, in content coordinates.
	 */
	private int[] focusBottom = new int[0];

	// layout state
	private int lineX;
	/**
	 * Top of the line being filled, in content coordinates.
	 */
	private int lineTop;
	/**
	 * Height of the tallest box on the current line so far.
	 */
	private int lineHeight;
	/**
	 * Index in boxes of the first box on the current line, so newLine knows which boxes to place.
	 */
	private int lineStart;

	/** One laid-out piece of the page. */
	private static final class Box {
		/**
		 * One of TEXT, INPUT, SELECT or IMAGE.
		 */
		int kind;
		/**
		 * The input, select or image node the box draws; null for text.
		 */
		TreeNode node;
		/**
		 * Focusable node the box belongs to; the box is highlighted when this is page.focus, and
		 * text is drawn in the link colour when it is non-null.
		 */
		TreeNode owner;
		String text;
		Font font;
		/**
		 * x is relative to the left margin and y to the content top; y is only set when newLine
		 * closes the box's line.
		 */
		int x;
		int y;
		int w;
		int h;
	}

	public PageView(short x, short y, short w, short h) {
		setBounds(x, y, w, h);
	}

	/**
	 * A page already shown is laid out again, so line wrapping and the focus extents match the new
	 * size.
	 */
	public final void setBounds(short x, short y, short w, short h) {
		this.x = x;
		this.y = y;
		this.width = w;
		this.height = h;
		if (page != null) {
			layout();
		}
	}

	public final int getFontSize() {
		return fontSize;
	}

	public final void setFontSize(int size, int flag) {
		fontSize = size;
	}

	/** The settings flag that asks for a repaint when it changes: links are underlined while it is on. */
	public final boolean isUnderlineLinks() {
		return underlineLinks;
	}

	public final void setUnderlineLinks(boolean enabled) {
		underlineLinks = enabled;
	}

	public final boolean isLoadImages() {
		return loadImages;
	}

	public final void setLoadImages(boolean load) {
		loadImages = load;
	}

	public final void setHighlightColor(int color) {
		highlightColor = color;
	}

	public final void setBorderColor(int color) {
		borderColor = color;
	}

	public final void setTextColor(int color) {
		textColor = color;
	}

	public final void setMonoImgFills(int fill, int overlay) {
		imageFill = fill;
		imageMark = overlay;
	}

	public final void setSelectionFills(int fill, int overlay) {
		selectionFill = fill;
		selectionText = overlay;
	}

	public final void setCursorVisible(boolean visible) {
		cursorVisible = visible;
	}

	public final boolean isCursorVisible() {
		return cursorVisible;
	}

	public final void scrollTo(short col, short row) {
		scrollY = row;
		clampScroll();
	}

	/** Current scroll position: col is always 0, row is the pixel offset from the top. */
	public final Cell getPosition() {
		return new Cell((short) 0, (short) scrollY);
	}

	/*- painting -------------------------------------------------------------- */

	public final void paint(Graphics g, Session session, boolean relayout) {
		if (session == null) {
			return;
		}
		// A session seen for the first time, or one whose laidOut flag is false, counts as a new
		// page.
		boolean fresh = session != page || !session.laidOut;
		if (fresh || relayout) {
			page = session;
			layout();
			// History values are applied only to a new page, after layout, because restore needs
			// the focus extents that layout builds.
			if (fresh) {
				restore();
			}
			session.laidOut = true;
		}

		g.clipRect(x, y, width, height);
		g.setColor(PAGE_COLOR);
		g.fillRect(x, y, width, height);

		int left = x + MARGIN;
		// Content y 0 sits scrollY pixels above the screen top.
		int top = y - scrollY;
		for (int i = 0; i < boxes.size(); i++) {
			Box b = (Box) boxes.elementAt(i);
			int by = top + b.y;
			// Boxes lying wholly above or below the screen are skipped.
			if (by + b.h < y || by > y + height) {
				continue;
			}
			paintBox(g, b, left + b.x, by, b.owner != null && b.owner == page.focus);
		}

		// scroll bar
		if (contentHeight > height) {
			// The thumb is proportional to the visible share, with a minimum of 6 pixels. With
			// height 200 and contentHeight 800, barH = 50 and barY = y + 150 * scrollY / 600, so
			// at the largest scroll of 600 the thumb ends at the screen bottom.
			int barH = Math.max(6, height * height / contentHeight);
			// contentHeight > height here, so the divisor is never zero.
			int barY = y + (height - barH) * scrollY / (contentHeight - height);
			g.setColor(textColor);
			g.fillRect(x + width - BAR, y, BAR, height);
			g.setColor(borderColor);
			g.fillRect(x + width - BAR, barY, BAR, barH);
		}
	}

	private void paintBox(Graphics g, Box b, int bx, int by, boolean focused) {
		switch (b.kind) {
		case TEXT:
			if (focused) {
				g.setColor(highlightColor);
				// The fill reaches one pixel past each side of the text.
				g.fillRect(bx - 1, by, b.w + 2, b.h);
			}
			g.setFont(b.font);
			g.setColor(b.owner != null ? LINK_COLOR : PLAIN_COLOR);
			g.drawString(b.text, bx, by, Graphics.TOP | Graphics.LEFT);
			if (b.owner != null && underlineLinks) {
				// The underline sits one pixel below the font's baseline.
				int base = by + b.font.getBaselinePosition() + 1;
				g.drawLine(bx, base, bx + b.w - 1, base);
			}
			if (focused) {
				g.setColor(borderColor);
				g.drawRect(bx - 1, by, b.w + 1, b.h - 1);
			}
			break;
		case INPUT: {
			HistoryEntry input = (HistoryEntry) b.node;
			// An empty typed value shows the default value instead, and a missing one shows
			// nothing.
			String value = input.value != null && input.value.length() != 0 ? input.value : input.defaultValue;
			if (value == null) {
				value = "";
			}
			// Each character is shown as one '*', so the field keeps the length of the value but
			// hides its text.
			if (input.type != null && input.type.toLowerCase().equals("password")) {
				StringBuffer mask = new StringBuffer();
				for (int i = 0; i < value.length(); i++) {
					mask.append('*');
				}
				value = mask.toString();
			}
			paintField(g, b, bx, by, focused, value);
			if (focused && cursorVisible) {
				// The cursor follows the text but is held at b.w - 6, so it stays inside the
				// frame. For example, with b.w 80 and text 100 wide, cx = bx + 77.
				int cx = bx + 3 + Math.min(b.font.stringWidth(value), b.w - 6);
				g.setColor(PLAIN_COLOR);
				g.drawLine(cx, by + 2, cx, by + b.h - 3);
			}
			break;
		}
		case SELECT: {
			SelectNode select = (SelectNode) b.node;
			paintField(g, b, bx, by, focused, optionText(select, select.selectedIndex));
			// A 6 by 4 arrow set 9 pixels in from the right edge and centred vertically.
			int ax = bx + b.w - 9;
			int ay = by + b.h / 2 - 2;
			g.setColor(focused ? borderColor : textColor);
			g.fillTriangle(ax, ay, ax + 6, ay, ax + 3, ay + 4);
			break;
		}
		case IMAGE: {
			ResourceItem res = (ResourceItem) b.node;
			if (focused) {
				g.setColor(highlightColor);
				g.fillRect(bx - 1, by, b.w + 2, b.h);
			}
			if (res.icon != null) {
				g.drawImage(res.icon, bx, by, Graphics.TOP | Graphics.LEFT);
			} else {
				g.setColor(imageFill);
				g.drawRect(bx, by, b.w - 1, b.h - 1);
				if (res.failed) {
					// failed: crossed frame
					g.setColor(imageMark);
					g.drawLine(bx, by, bx + b.w - 1, by + b.h - 1);
					g.drawLine(bx + b.w - 1, by, bx, by + b.h - 1);
				}
				if (b.text != null) {
					g.setFont(b.font);
					g.setColor(b.owner != null ? LINK_COLOR : PLAIN_COLOR);
					g.drawString(b.text, bx + 2, by + 1, Graphics.TOP | Graphics.LEFT);
				}
			}
			if (focused) {
				g.setColor(borderColor);
				g.drawRect(bx - 1, by, b.w + 1, b.h - 1);
			}
			break;
		}
		}
	}

	private void paintField(Graphics g, Box b, int bx, int by, boolean focused, String value) {
		g.setColor(PAGE_COLOR);
		g.fillRect(bx, by, b.w, b.h);
		g.setColor(focused ? borderColor : textColor);
		g.drawRect(bx, by, b.w - 1, b.h - 1);
		if (focused) {
			g.drawRect(bx + 1, by + 1, b.w - 3, b.h - 3);
		}
		// The clip is saved because clipRect only narrows it; setClip below puts the full page
		// clip back for the boxes that follow.
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();
		// A value longer than the field is cut at its inner edge.
		g.clipRect(bx + 2, by, b.w - 4, b.h);
		g.setFont(b.font);
		g.setColor(PLAIN_COLOR);
		g.drawString(value, bx + 3, by + 2, Graphics.TOP | Graphics.LEFT);
		g.setClip(cx, cy, cw, ch);
	}

	/** Paints the option list of the focused select, at most rows lines. */
	public final void paintPopup(Graphics g, Session session, int rows) {
		if (session == null || !(session.focus instanceof SelectNode)) {
			return;
		}
		SelectNode select = (SelectNode) session.focus;
		int count = select.children.size();
		if (count <= 0) {
			return;
		}
		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, fontSize);
		int rowH = font.getHeight() + 2;
		// A popup row is the font height plus 2; at most rows rows are shown.
		int shown = Math.min(rows, count);
		int w = 0;
		for (int i = 0; i < count; i++) {
			w = Math.max(w, font.stringWidth(optionText(select, i)));
		}
		// The popup is 8 pixels wider than its widest option but never wider than width - 8, and
		// it is centred on the screen.
		w = Math.min(width - 8, w + 8);
		int h = shown * rowH + 2;
		int px = x + (width - w) / 2;
		int py = y + Math.max(0, (height - h) / 2);
		int first = 0;
		// When the selected option lies beyond the first shown rows, the list starts so that it is
		// the last row. For example, with rows 4 and selectedIndex 6, first = 3 and rows 3 to 6
		// are drawn.
		if (select.selectedIndex >= shown) {
			first = select.selectedIndex - shown + 1;
		}

		g.setColor(PAGE_COLOR);
		g.fillRect(px, py, w, h);
		g.setColor(borderColor);
		g.drawRect(px, py, w - 1, h - 1);
		g.setFont(font);
		for (int i = 0; i < shown; i++) {
			int ry = py + 1 + i * rowH;
			if (first + i == select.selectedIndex) {
				g.setColor(selectionFill);
				g.fillRect(px + 1, ry, w - 2, rowH);
				g.setColor(selectionText);
			} else {
				g.setColor(PLAIN_COLOR);
			}
			g.drawString(optionText(select, first + i), px + 4, ry + 1, Graphics.TOP | Graphics.LEFT);
		}
	}

	private static String optionText(SelectNode select, int index) {
		TreeNode option = select.getChild(index);
		if (option == null) {
			// When getChild gives no option, the select's own value is shown, or nothing.
			return select.value != null ? select.value : "";
		}
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < option.children.size(); i++) {
			// Only kind 218 children contribute text; their labels are joined and then trimmed.
			if (option.getChild(i).kind == 218) {
				text.append(((NamedNode) option.getChild(i)).label);
			}
		}
		String s = text.toString().trim();
		// An option with no text shows its value.
		if (s.length() == 0 && option instanceof OptionNode) {
			s = ((OptionNode) option).value;
		}
		return s;
	}

	/*- layout ---------------------------------------------------------------- */

	private int lineWidth() {
		// For example, width 176 leaves 176 - 4 - 3 = 169 pixels per line.
		return width - 2 * MARGIN - BAR;
	}

	private void layout() {
		boxes.removeAllElements();
		lineX = 0;
		lineTop = MARGIN;
		lineHeight = 0;
		lineStart = 0;
		if (page != null && page.root != null) {
			walk(page.root, null, Font.STYLE_PLAIN, fontSize);
		}
		// Closes the last line so its boxes get a y and lineTop ends below them.
		newLine();
		// lineTop started at MARGIN, so this adds the bottom margin.
		contentHeight = lineTop + MARGIN;

		// Extents are indexed the same way as page.focusableNodes; -1 marks a node that produced
		// no box, and the move methods skip such nodes.
		int n = page != null ? page.focusableNodes.size() : 0;
		focusTop = new int[n];
		focusBottom = new int[n];
		for (int i = 0; i < n; i++) {
			focusTop[i] = -1;
			focusBottom[i] = -1;
		}
		for (int i = 0; i < boxes.size(); i++) {
			Box b = (Box) boxes.elementAt(i);
			if (b.owner == null) {
				continue;
			}
			int k = page.focusableNodes.indexOf(b.owner);
			if (k < 0) {
				continue;
			}
			// A node split over several boxes, such as a wrapped link, covers everything from its
			// highest top to its lowest bottom.
			if (focusTop[k] < 0 || b.y < focusTop[k]) {
				focusTop[k] = b.y;
			}
			if (b.y + b.h > focusBottom[k]) {
				focusBottom[k] = b.y + b.h;
			}
		}
		// A new width or new content can shrink the content, so the old scroll offset may be past
		// the end.
		clampScroll();
	}

	private void walk(TreeNode node, TreeNode owner, int style, int size) {
		for (int i = 0; i < node.children.size(); i++) {
			TreeNode child = node.getChild(i);
			// The font follows the style bits and size inherited from the enclosing nodes.
			Font font = Font.getFont(Font.FACE_SYSTEM, style, size);
			switch (child.kind) {
			case 218:
				addText(((NamedNode) child).label, owner, font);
				break;
			case 208:
				// On an empty line the break still takes one line of height; otherwise newLine
				// would add nothing and consecutive breaks would not show.
				if (lineX == 0 && lineHeight == 0) {
					lineHeight = font.getHeight();
				}
				newLine();
				break;
			case 204:
				// Kind 204 content always starts and ends on a line of its own.
				if (lineX > 0) {
					newLine();
				}
				walk(child, owner, style, size);
				if (lineX > 0) {
					newLine();
				}
				break;
			case 202:
			case 203:
				// The node becomes the owner of everything inside it, so its text boxes are
				// focused and highlighted with it.
				walk(child, child, style, size);
				break;
			case 207: {
				// Half a line but at least 40 pixels, never more than a line. With lineWidth 169
				// this gives 84.
				int w = Math.min(lineWidth(), Math.max(lineWidth() / 2, 40));
				addBox(INPUT, child, child, null, font, w, font.getHeight() + 4);
				break;
			}
			case 216: {
				int w = 0;
				for (int k = 0; k < child.children.size(); k++) {
					w = Math.max(w, font.stringWidth(optionText((SelectNode) child, k)));
				}
				// Room for the widest option plus 16 pixels for padding and the arrow, at least
				// 30, at most a line.
				w = Math.min(lineWidth(), Math.max(30, w + 16));
				addBox(SELECT, child, child, null, font, w, font.getHeight() + 4);
				break;
			}
			case 209: {
				ResourceItem res = (ResourceItem) child;
				String alt = res.alt != null && res.alt.length() > 0 ? res.alt : null;
				// A loaded image takes its own size.
				if (res.icon != null) {
					addBox(IMAGE, child, owner, null, font, res.icon.getWidth(), res.icon.getHeight());
				} else if (loadImages || res.failed) {
					int w = alt != null ? font.stringWidth(alt) + 4 : 12;
					addBox(IMAGE, child, owner, alt, font, Math.min(lineWidth(), w), font.getHeight() + 2);
				} else if (alt != null) {
					addText(alt, owner, font);
				}
				break;
			}
			case 303: // b
			case 307: // strong
				// Style bits add up when elements nest; big and small replace the size instead.
				walk(child, owner, style | Font.STYLE_BOLD, size);
				break;
			case 304: // i
			case 306: // em
				walk(child, owner, style | Font.STYLE_ITALIC, size);
				break;
			case 305: // u
				walk(child, owner, style | Font.STYLE_UNDERLINED, size);
				break;
			case 308: // big
				walk(child, owner, style, Font.SIZE_LARGE);
				break;
			case 309: // small
				walk(child, owner, style, Font.SIZE_SMALL);
				break;
			// These kinds, and everything inside them, produce no boxes.
			case 205:
			case 206:
			case 210:
			case 211:
			case 212:
			case 213:
			case 214:
			case 215:
				break;
			default:
				walk(child, owner, style, size);
				break;
			}
		}
	}

	private void addText(String text, TreeNode owner, Font font) {
		if (text == null) {
			return;
		}
		int room = lineWidth();
		int n = text.length();
		int pos = 0;
		while (pos < n) {
			// Spaces at the start of a line are dropped, including the one a wrap left behind.
			if (lineX == 0) {
				while (pos < n && text.charAt(pos) == ' ') {
					pos++;
				}
				if (pos >= n) {
					break;
				}
			}
			// Counts how many characters from pos fit in what is left of the line.
			int free = room - lineX;
			int end = pos;
			int used = 0;
			while (end < n) {
				int cw = font.charWidth(text.charAt(end));
				if (used + cw > free) {
					break;
				}
				used += cw;
				end++;
			}
			if (end < n) {
				// lastIndexOf searches backwards from end inclusive, so a space exactly at the
				// break point ends the piece there. With 40 pixels free, 8 pixels per character
				// and the text "hello world", end = 5 is that space, so "hello" stays on this
				// line.
				int space = text.lastIndexOf(' ', end);
				// When the word does not fit after other boxes, it moves to a fresh line and is
				// measured again. Only a first character at or above 0x2E80 is cut mid-word here
				// instead.
				if (space > pos) {
					end = space;
				} else if (lineX > 0 && (end == pos || text.charAt(pos) < 0x2E80)) {
					// the word goes on the next line
					newLine();
					continue;
				} else if (end == pos) {
					end = pos + 1;
				}
			}
			String piece = text.substring(pos, end);
			addBox(TEXT, null, owner, piece, font, font.stringWidth(piece), font.getHeight());
			pos = end;
			// Text left over means the line is full.
			if (pos < n) {
				newLine();
			}
		}
	}

	private void addBox(int kind, TreeNode node, TreeNode owner, String text, Font font, int w, int h) {
		// A box that does not fit starts a new line. A box wider than the line is still placed
		// alone on an empty line.
		if (lineX > 0 && lineX + w > lineWidth()) {
			newLine();
		}
		Box b = new Box();
		b.kind = kind;
		b.node = node;
		b.owner = owner;
		b.text = text;
		b.font = font;
		b.x = lineX;
		b.w = w;
		b.h = h;
		boxes.addElement(b);
		lineX += w;
		if (h > lineHeight) {
			lineHeight = h;
		}
	}

	/** Ends the current line: its boxes sit on a common bottom line. */
	private void newLine() {
		for (int i = lineStart; i < boxes.size(); i++) {
			Box b = (Box) boxes.elementAt(i);
			// Boxes align on their bottom edge. For example, lineTop 2, lineHeight 16 and a
			// 12-pixel box give y = 6.
			b.y = lineTop + lineHeight - b.h;
		}
		lineStart = boxes.size();
		lineTop += lineHeight;
		lineHeight = 0;
		lineX = 0;
	}

	/** Applies the focus, flags and scroll position kept in history, once per new page. */
	private void restore() {
		if (restoreFlags != null) {
			// Flags and toggles are matched by position; any extra entries on either side are
			// ignored.
			for (int i = 0; i < page.toggles.size() && i < restoreFlags.size(); i++) {
				((ImageResources) page.toggles.elementAt(i)).checked = ((Integer) restoreFlags.elementAt(i))
						.intValue() == 1;
			}
		}
		if (restoreCell != null) {
			scrollY = restoreCell.row;
			clampScroll();
		}
		// The stored focus is used only if that node exists on this page and has a box; otherwise
		// refocus picks one on screen.
		if (restoreIndex >= 0 && restoreIndex < page.focusableNodes.size() && focusTop[restoreIndex] >= 0) {
			focus(restoreIndex);
		} else {
			refocus();
		}
		// Cleared so the next new page starts without history unless the caller sets it again.
		restoreIndex = -1;
		restoreFlags = null;
	}

	/*- scrolling and focus ---------------------------------------------------- */

	private void clampScroll() {
		// When the content is shorter than the screen, max is negative and the second check brings
		// the offset to 0.
		int max = contentHeight - height;
		if (scrollY > max) {
			scrollY = max;
		}
		if (scrollY < 0) {
			scrollY = 0;
		}
	}

	private boolean isVisible(int k) {
		// True when any part of the node's extent overlaps the screen.
		return focusTop[k] >= 0 && focusBottom[k] > scrollY && focusTop[k] < scrollY + height;
	}

	private void focus(int k) {
		if (k < 0) {
			page.focus = null;
			page.focusIndex = -1;
		} else {
			page.focus = (TreeNode) page.focusableNodes.elementAt(k);
			page.focusIndex = k;
		}
	}

	/** Keeps the focus if it is still on screen, else moves it to the first node on screen. */
	private void refocus() {
		// Keeps the current focus when it is still at least partly on screen; otherwise the first
		// such node in page order gets the focus, or none does.
		if (page.focusIndex >= 0 && page.focusIndex < focusTop.length && isVisible(page.focusIndex)) {
			focus(page.focusIndex);
			return;
		}
		// Focus is chosen by page order, not by position on the screen.
		for (int k = 0; k < focusTop.length; k++) {
			if (isVisible(k)) {
				focus(k);
				return;
			}
		}
		focus(-1);
	}

	private void showFocus(int k) {
		// Scrolls just far enough to show the bottom, then the top. For a node taller than the
		// screen the top wins. Example: height 200, extent 350 to 380 and scrollY 0 give scrollY
		// 180.
		if (focusBottom[k] > scrollY + height) {
			scrollY = focusBottom[k] - height;
		}
		if (focusTop[k] < scrollY) {
			scrollY = focusTop[k];
		}
		clampScroll();
	}

	private boolean scrollBy(int delta) {
		int old = scrollY;
		scrollY += delta;
		clampScroll();
		refocus();
		// The result is false when the offset was already clamped at that end.
		return scrollY != old;
	}

	private int step() {
		// A third of the screen, but never less than one line of the current font.
		return Math.max(height / 3, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, fontSize).getHeight());
	}

	public final boolean moveDown() {
		if (page == null) {
			return false;
		}
		// Walks the following nodes in page order, skipping those without a box and those wholly
		// above the screen.
		for (int k = page.focusIndex + 1; k < focusTop.length; k++) {
			if (focusTop[k] < 0 || focusBottom[k] <= scrollY) {
				continue;
			}
			// The first later node that starts within the screen gets the focus.
			if (focusTop[k] < scrollY + height) {
				focus(k);
				showFocus(k);
				return true;
			}
			// A later node below the screen ends the search, so the view scrolls one step towards
			// it instead of jumping there.
			break;
		}
		return scrollBy(step());
	}

	public final boolean moveUp() {
		if (page == null) {
			return false;
		}
		// With no focus, the search starts from the last node.
		int from = page.focusIndex >= 0 ? page.focusIndex : focusTop.length;
		for (int k = from - 1; k >= 0; k--) {
			if (focusTop[k] < 0 || focusTop[k] >= scrollY + height) {
				continue;
			}
			if (focusBottom[k] > scrollY) {
				focus(k);
				showFocus(k);
				return true;
			}
			break;
		}
		return scrollBy(-step());
	}

	public final boolean moveRight() {
		if (page == null) {
			return false;
		}
		// Unlike moveDown, this takes the next node with a box wherever it is and scrolls to it.
		for (int k = page.focusIndex + 1; k < focusTop.length; k++) {
			if (focusTop[k] >= 0) {
				focus(k);
				showFocus(k);
				return true;
			}
		}
		return false;
	}

	public final boolean moveLeft() {
		if (page == null) {
			return false;
		}
		// With no focus, the search starts from the last node.
		int from = page.focusIndex >= 0 ? page.focusIndex : focusTop.length;
		for (int k = from - 1; k >= 0; k--) {
			if (focusTop[k] >= 0) {
				focus(k);
				showFocus(k);
				return true;
			}
		}
		return false;
	}

	public final boolean scrollPageUp() {
		// A page step less half a scroll step keeps some of the old screen visible. With height
		// 200 and step 66, the move is 167 pixels.
		return page != null && scrollBy(-(height - step() / 2));
	}

	public final boolean scrollPageDown() {
		return page != null && scrollBy(height - step() / 2);
	}

	public final boolean scrollTop() {
		// Moving by the whole content height and clamping always lands on the first row.
		return page != null && scrollBy(-contentHeight);
	}

	public final boolean scrollBottom() {
		return page != null && scrollBy(contentHeight);
	}

	/** Moves the open select to its previous option. */
	public final boolean selectPrevious() {
		if (page == null || !(page.focus instanceof SelectNode)) {
			return false;
		}
		SelectNode select = (SelectNode) page.focus;
		// Changes only selectedIndex; at the first option it returns false.
		if (select.selectedIndex > 0) {
			select.selectedIndex--;
			return true;
		}
		return false;
	}

	/** Moves the open select to its next option. */
	public final boolean selectNext() {
		if (page == null || !(page.focus instanceof SelectNode)) {
			return false;
		}
		SelectNode select = (SelectNode) page.focus;
		// At the last option, or with no options, it returns false.
		if (select.selectedIndex < select.children.size() - 1) {
			select.selectedIndex++;
			return true;
		}
		return false;
	}
}
