package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * 
 * 提供滚动的组件,超出显示区域的内容可以通过按键滚动.
 *
 */
public class ScrollBar extends CommandBar {

	/** Width of bar */
	public int barWidth = 5;

	/** Position of bar */
	int barX;

	/** Position of bar */
	private int barY;

	/** Length of track */
	private int trackLength;

	/** Length of content */
	public int contentLength;

	/** Position of content */
	public int offset;

	/** Size of scroll step */
	int step = 20;

	/** Flag for scrolling with number keys */
	private boolean keyPaging = true;

	/** Flag for hiding bar*/
	public boolean hidden;

	/** Flag for automatic scrolling */
	public boolean autoRepeat = false;

	private boolean repeating = false;

	/** Scrolling increment in pixels */
	public int smallStep = 1;

	/** Delay in milliseconds before automatic scrolling starts */
	public int repeatDelay = 1000;

	/** Delay in milliseconds before returning to top of list */
	public int holdDelay = 1000;

	/** Start time of the current wait */
	private long holdStartTime = 0;

	/** 
	 * Constructor 
	 */
	public ScrollBar() {
		// set spacing
		marginY = 2;
		marginX = 5;

		// layout
		setBarHeight(0, 0);

		// resize
		setSize(width, height);
	}

	/**
	 * Get the width of the entry part for scrolling.
	 */
	public final int getTrackWidth() {
		// Width left for items after the bar takes its space; the full width when there is nothing
		// to scroll or the bar is hidden.
		return areaWidth - getReservedWidth();
	}

	public final void setSize(int width, int height) {
		super.setSize(width, height);

		// update bar dimensions
		barX = width - barWidth - 2;
		barY = originY;
		trackLength = areaHeight;
	}

	/**
	 * Set the distance in pixels from the start of the entry part
	 * to the start of the displayed items.
	 */
	public final void setOffset(int offset) {
		// Negative offsets are clamped to 0; there is no upper clamp here, so callers limit the
		// offset to contentLength - areaHeight.
		if (offset < 0)
			offset = 0;

		// check changed to repaint properly
		if (this.offset != offset) {
			// A repaint is requested only when the offset changes, but onOffsetChanged runs every
			// time.
			GameCanvas.getInstance().clearRepaintPending();
		}
		this.offset = offset;
		// update content
		onOffsetChanged();
	}

	/**
	 * Called after the offset changed.
	 */
	public void onOffsetChanged() {
		// override me
	};

	/**
	 * Get reserved width for scroll bar.
	 */
	public final int getReservedWidth() {
		return (isScrollable() && !hidden) ? barWidth : 0;
	}

	/**
	 * Test if list content is scrollable.
	 */
	public final boolean isScrollable() {
		// Content counts as scrollable while the offset is above 0, even if it now fits, so it can
		// still scroll back to the top.
		return (offset > 0 || trackLength < contentLength);
	}

	public boolean handleKey(int keyCode, int action) {
		if (super.handleKey(keyCode, action)) {
			return true;
		}

		// number keys page through the content
		if (isScrollable() && keyPaging) {
			if (keyCode == Canvas.KEY_NUM1) {
				// Keys page by a whole area height. Example: offset 30 and areaHeight 100 go up to
				// 0, not -70.
				setOffset(offset - areaHeight < 0 ? 0 : offset - areaHeight);
				return true;
			} else if (keyCode == Canvas.KEY_NUM4) {
				// Paging down stops at the last full page; if contentLength is below areaHeight
				// this target is negative and setOffset clamps it to 0.
				setOffset(((offset + areaHeight > contentLength - areaHeight) ? contentLength - areaHeight
						: offset + areaHeight));
				return true;
			} else if (keyCode == Canvas.KEY_NUM3) {
				setOffset(0);
				return true;
			} else if (keyCode == Canvas.KEY_NUM6) {
				setOffset(contentLength - areaHeight);
				return true;
			}
		}
		return handleScrollKey(keyCode, action);
	}

	public boolean handleScrollKey(int keyCode, int action) {
		switch (action) {
			case Canvas.UP:
				if (isScrollable() && offset > 0) {
					// scroll up
					setOffset(offset - step < 0 ? 0 : offset - step);
					return true;
				}
				break;

			case Canvas.DOWN:
				if (isScrollable() && offset + areaHeight < contentLength) {
					// scroll down
					setOffset(((offset + step + areaHeight > contentLength) ? contentLength - areaHeight : offset
							+ step));
					return true;
				}
				break;
		}
		return false;
	}

	public void update() {
		// call super
		super.update();

		// whether autoscrolling is enabled
		if (autoRepeat) {
			if (!repeating) {
				// wait before starting to scroll
				if (holdStartTime == 0) {
					holdStartTime = System.currentTimeMillis();
				}
				// Auto scroll starts only after the content has been held for repeatDelay ms;
				// holdStartTime of 0 means no wait is running.
				if (System.currentTimeMillis() - holdStartTime > repeatDelay) {
					// start repeating
					repeating = true;
					return;
				}
			} else {
				int minOffset = 0;
				// max is the greatest useful offset and is never negative. Example: content 300
				// and area 100 give 200.
				int max = (contentLength - areaHeight) < minOffset ? minOffset : (contentLength - areaHeight);
				if (max > minOffset) {
					// scroll down
					if (offset + smallStep < max) {
						setOffset((offset + smallStep));
					} else if (offset != max) {
						// stop at the bottom and start waiting
						holdStartTime = System.currentTimeMillis();
						setOffset(max);
					}
					if (holdStartTime != 0 && (offset == max)) {
						// back to the top after waiting at the bottom
						if (System.currentTimeMillis() - holdStartTime > holdDelay) {
							// top of view
							setOffset(0);
							// Clearing both fields makes the next release wait repeatDelay again
							// before scrolling.
							repeating = false;
							holdStartTime = 0;
						}
					}
				}
			}
		}
	}

	/**
	 * Paint item, call items' paint method then paint scroll bar, but not call widget's paint method. 
	 */
	public void paintBody(Graphics g) {
		super.paintBody(g);

		// get scroll bar enable status
		boolean scrollable = isScrollable();

		// save offset
		int offset = this.offset;

		// save clipping
		int x = g.getClipX();
		int y = g.getClipY();
		int w = g.getClipWidth();
		int h = g.getClipHeight();
		if (scrollable) {
			// translate view for offset
			g.clipRect(originX, originY, getTrackWidth() + 4, areaHeight);
			// Items are drawn in content coordinates; translating by -offset scrolls them, and the
			// translation is undone before the bar is drawn.
			g.translate(0, -offset);
		}

		// paint with offset
		paintItems(g);

		if (scrollable) {
			// restore view
			g.translate(0, offset);
			// restore clipping
			g.setClip(x, y, w, h);
		}

		// paint scroll bar
		if (!isScrollable() || hidden) {
			return;
		} else {
			// center of the arrows
			x = this.width / 2;
		}

		if (barWidth > 0) {
			// With a non-zero barWidth a bar is drawn; with zero, small arrows at the top and
			// bottom show which ways can still scroll.
			UiHelper.drawScrollBar(g, barX, barY, barWidth, trackLength, this.offset, contentLength);
		} else {
			// arrows at top and bottom
			g.setColor(0x02B0FD);
			if (this.offset > 0) {
				for (int i = 0; i < 4; i++) {
					g.drawLine(x - i, 2 + i, x + i, 2 + i);
				}
			}
			if (this.offset + trackLength < contentLength) {
				for (int i = 0; i < 4; i++) {
					g.drawLine(x - i, height - 3 - i, x + i, height - 3 - i);
				}
			}
		}
	}

	/**
	 * Method to paint list items.
	 */
	public void paintItems(Graphics g) {
		for (int i = 0; i < getChildCount(); i++) {
			paintItem(g, getChild(i));
		}
	}

	/**
	 * Method to paint item.
	 */
	public void paintItem(Graphics g, Widget item) {
		item.paint(g);
	}

	// no need to paint items from paintChildren()
	public final void paintChildren(Graphics g) {
	}

}
