/*
 * Static helpers for an LCDUI screen that measure, split, wrap and paint text with inline emoji,
 * draw gradients, scroll bars, tiled sprites and bevelled boxes, and pack command requests. A '/'
 * followed by a key from EmojiPanel.emojiKeys counts as one emoji cell of EmojiPanel.cellWidth in
 * measuring and wrapping. splitAtTags cuts such tags out so drawTextLines can paint them with
 * EmojiPanel.drawCell between text runs. wrapText first breaks on "\r\n" and "\n", then hands each
 * line to wrapLine for pixel-width wrapping. The request helpers expect createRequest first;
 * addRequest or addRequests then append entries to that same object and return the whole
 * accumulated request, length-prefixed by encodeRequest.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Static helpers: array lookups, emoji-aware text measuring, splitting and
// wrapping, gradient and scroll bar drawing, tiled fills, beveled boxes,
// number/string conversions and request packing.

public final class UiHelper {
    /**
     * Shared small plain system font; set once when the class loads.
     */
    private static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static int lineHeight;

    static {
        font.charWidth('国');
        // Height of the shared font, read once at class load; later font changes do not update it.
        lineHeight = font.getHeight();
    }

    /**
     * Linear search that returns the first matching position, or -1 when the array is null or
     * holds no match.
     */
    public static int indexOfInt(int value, int[] set) {
        if(set == null) {
            return -1;
        }
        for(int i = 0; i < set.length; i++) {
            if(set[i] == value) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The short elements are widened to int before comparison, so a negative short matches the
     * same negative int.
     */
    public static int indexOfShort(int value, short[] set) {
        if(set == null) {
            return -1;
        }
        for(int i = 0; i < set.length; i++) {
            if(set[i] == value) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Compares by reference (==), not equals, so an equal but distinct object is not found.
     */
    public static int indexOfObject(Object value, Object[] set) {
        if(set == null) {
            return -1;
        }
        for(int i = 0; i < set.length; i++) {
            if(set[i] == value) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Uses value.equals, so null entries in the array are skipped harmlessly, but a null value
     * throws once the array is non-empty.
     */
    public static int indexOfString(String value, String[] set) {
        if(set == null) {
            return -1;
        }
        for(int i = 0; i < set.length; i++) {
            if(value.equals(set[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Paints a vertical gradient that runs from colorStart at row 0 to colorEnd at row h,
     * interpolating each RGB channel linearly as start + row * delta / h.
     */
    public static void fillGradientRect(Graphics g, int x, int y, int w, int h, int colorStart, int colorEnd, boolean isTrue) {
        int right = x + w - 1;

        int r1 = colorStart >> 16 & 255;
        int g1 = colorStart >> 8 & 255;
        int b1 = colorStart & 255;

        int r2 = colorEnd >> 16 & 255;
        int g2 = colorEnd >> 8 & 255;
        int b2 = colorEnd & 255;

        int dr = r2 - r1;
        int dg = g2 - g1;
        int db = b2 - b1;

        int y0 = 0;
        // Guards the divisions by h below.
        if(h <= 0) {
            return;
        }
        // y0 runs from 0 to h inclusive, so rows y through y + h are painted.
        while(y0 <= h) {
            int r = r1 + y0 * dr / h;
            int gr = g1 + y0 * dg / h;
            int b = b1 + y0 * db / h;

            int linesInSameColor = 1;

            int y1;
            int dist;
            // Extends the run while a later row's summed channel difference from the run's first
            // row stays at most 1. For example, blue 0 to 255 over h = 255 gives blue = row, so
            // rows 0 and 1 merge (distance 1) and row 2 (distance 2) starts a new run: runs are
            // two rows tall.
            for(y1 = y0 + 1; y1 <= h; ++y1) {
                int r0 = r1 + y1 * dr / h;
                int g0 = g1 + y1 * dg / h;
                int b0 = b1 + y1 * db / h;

                dist = Math.abs(r0 - r) + Math.abs(g0 - gr) + Math.abs(b0 - b);
                if(dist > 1) {
                    break;
                }
                ++linesInSameColor;
            }

            // The whole run is filled with the colour of its first row, trading exactness for
            // fewer draw calls.
            g.setColor(r, gr, b);
            if(linesInSameColor > 1) {
                g.fillRect(x, y + y0, w, linesInSameColor);
            } else {
                g.drawLine(x, y + y0, right, y + y0);
            }
            y0 += linesInSameColor;
        }
    }

    /**
     * Paints the text in borderColor at the four one-pixel offsets, then in color on top, which
     * gives a one-pixel outline. The graphics colour is left set to color.
     */
    public static void drawOutlinedString(Graphics g, String s, int x, int y, int color, int borderColor, int anchor) {
        g.setColor(borderColor);
        g.drawString(s, x - 1, y, anchor);
        g.drawString(s, x + 1, y, anchor);
        g.drawString(s, x, y - 1, anchor);
        g.drawString(s, x, y + 1, anchor);

        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }

    /**
     * With emoji processing, sums per-character widths, but a '/' that starts a known key counts
     * as one cellWidth. Without it, the font's stringWidth is used.
     */
    public static int getStringWidth(String s, Font f, boolean processedForEmojis) {
        if (s == null) {
            return 0;
        }
        int ret = 0;
        if (processedForEmojis) {
            char[] ch = s.toCharArray();
            for (int i = 0; i < ch.length; i++) {
                if (ch[i] == '/') {
                    int index;
                    if ((index = UiHelper.indexOfPrefixAt(s, i + 1, EmojiPanel.emojiKeys)) == -1) {
                        ret += f.charWidth(ch[i]);
                    } else {
                        ret += EmojiPanel.cellWidth;
                        // Skips the key's characters, so the loop's own i++ lands just past the
                        // tag. For a two-character key found at slash index 3, i becomes 5 and
                        // scanning resumes at 6.
                        i += EmojiPanel.emojiKeys[index].length() + 1 - 1;
                    }
                } else {
                    ret += f.charWidth(ch[i]);
                }
            }
        } else {
            ret = f.stringWidth(s);
        }
        return ret;
    }

    /**
     * Returns the emoji cell height if any '/' starts a known key, otherwise 0; the result is then
     * raised to at least the font height.
     */
    public static int getStringHeight(String s, Font f, boolean processedForEmojis) {
        if (s == null) {
            return 0;
        }
        int ret = 0;
        if (processedForEmojis) {
            int lastIndex = 0;
            int index = s.indexOf('/', 0);
            while (index != -1 && index < s.length()) {
                if (UiHelper.indexOfPrefixAt(s, index + 1, EmojiPanel.emojiKeys) != -1) {
                    ret = EmojiPanel.cellHeight;
                    break;
                }
                // lastIndex grows by one each pass, so the search moves forward until it passes
                // each '/' in turn, and every '/' is eventually tested.
                lastIndex++;
                index = s.indexOf('/', lastIndex);
            }
        }
        ret = Math.max(ret, f.getHeight());
        return ret;
    }

    /**
     * Returns the index of the first key, in array order, that appears exactly at start. If one
     * key is a prefix of another, the earlier entry wins.
     */
    public static int indexOfPrefixAt(String s, int start, String[] keys) {
        int i = 0;
        while (i < keys.length) {
            if (s.indexOf(keys[i], start) == start) {
                return i;
            }
            i++;
        }
        return -1;
    }

    // Splits text into segments at known /emoji tag positions; returns a single-element array if no tags found.
    public static String[] splitAtTags(String s) {
        if (s == null) {
            return null;
        }
        Vector vec = new Vector();
        int begIndex = 0;
        boolean isSplit = false;
        int index = 0;
        int lastIndex = 0;
        index = s.indexOf('/', 0);
        int tmpIndex = 0;
        while (index != -1) {
            // On a tag, first flushes any plain text before the '/', then stores the tag (slash
            // plus key) as its own element. For example, with a key "xy", "hi/xyz" becomes "hi",
            // "/xy", "z".
            if ((tmpIndex = UiHelper.indexOfPrefixAt(s, index + 1, EmojiPanel.emojiKeys)) != -1) {
                isSplit = true;
                if (begIndex < index) {
                    vec.addElement(s.substring(begIndex, index));
                }
                int tagLen = EmojiPanel.emojiKeys[tmpIndex].length() + 1;
                vec.addElement(s.substring(index, index + tagLen));
                lastIndex = index + tagLen;
                begIndex = lastIndex;
                index = lastIndex;
            } else {
                // A '/' that does not start a known key stays inside the surrounding text segment.
                lastIndex = index + 1;
                index = lastIndex;
            }
            if (index >= s.length()) {
                break;
            }
            index = s.indexOf('/', lastIndex);
        }
        // Adds whatever text follows the last tag.
        if (isSplit && begIndex < s.length()) {
            vec.addElement(s.substring(begIndex, s.length()));
        }
        String[] ret;
        // Text with no tags comes back unchanged as a one-element array.
        if (!isSplit || vec.size() <= 0) {
            ret = new String[] { s };
        } else {
            ret = new String[vec.size()];
            vec.copyInto(ret);
        }
        vec.removeAllElements();
        return ret;
    }

    /**
     * Returns one element more than the number of delimiter matches, empty pieces included. For
     * example, "a,,b," split on "," gives "a", "", "b", "".
     */
    public static String[] splitByDelimiter(String string, String delim) {
        if (string == null || delim == null) {
            return null;
        }
        Vector vec = new Vector();
        int head = 0;
        int delimIndex;
        while ((delimIndex = string.indexOf(delim, head)) >= 0) {
            vec.addElement(string.substring(head, delimIndex));
            head = delimIndex + delim.length();
        }
        vec.addElement(string.substring(head));
        String[] ret = new String[vec.size()];
        vec.copyInto(ret);
        vec.removeAllElements();
        return ret;
    }

    /**
     * Returns the lines of s after hard breaks and, when wrapWidth is positive, pixel wrapping. A
     * non-positive wrapWidth skips wrapping entirely.
     */
    public static String[] wrapText(String s, Font f, int startWidth, int wrapWidth, boolean processedForEmojis) {
        if (s == null) {
            return null;
        }
        // Splits on "\r\n" before "\n", so Windows line endings leave no stray '\r' in the lines.
        // For example, "ab\r\ncd\nef" becomes "ab", "cd", "ef".
        String[] strs = splitByDelimiter(s, "\r\n");
        String[] tmpStrs = strs;
        if (strs == null) {
            tmpStrs = null;
        } else {
            int totalCount = 0;
            String[][] singlelineStrs = new String[strs.length][];
            for (int i = 0; i < strs.length; i++) {
                if (strs[i] == null) {
                    continue;
                }
                singlelineStrs[i] = UiHelper.splitByDelimiter(strs[i], "\n");
                totalCount += singlelineStrs[i].length;
            }
            // Flattens the per-piece arrays into one array, keeping their order.
            strs = new String[totalCount];
            int idx = 0;
            for (int i = 0; i < singlelineStrs.length; i++) {
                if (singlelineStrs[i] == null) {
                    continue;
                }
                System.arraycopy(singlelineStrs[i], 0, strs, idx, singlelineStrs[i].length);
                idx += singlelineStrs[i].length;
                singlelineStrs[i] = null;
            }
            tmpStrs = strs;
        }
        strs = tmpStrs;
        if (strs == null) {
            tmpStrs = null;
        } else {
            if (wrapWidth <= 0) {
                tmpStrs = strs;
            } else {
                int totalCount = 0;
                String[][] singlelineStrs = new String[strs.length][];
                for (int i = 0; i < strs.length; i++) {
                    if (strs[i] == null) {
                        continue;
                    }
                    // Only the first line may start with the narrower startWidth, as when it
                    // continues after existing content. Every later line gets the full wrapWidth.
                    singlelineStrs[i] = wrapLine(null, strs[i], f, startWidth, wrapWidth, processedForEmojis);
                    totalCount += singlelineStrs[i].length;
                    startWidth = wrapWidth;
                }
                strs = new String[totalCount];
                int idx = 0;
                for (int i = 0; i < singlelineStrs.length; i++) {
                    if (singlelineStrs[i] == null) {
                        continue;
                    }
                    System.arraycopy(singlelineStrs[i], 0, strs, idx, singlelineStrs[i].length);
                    idx += singlelineStrs[i].length;
                    singlelineStrs[i] = null;
                }
                tmpStrs = strs;
            }
            strs = tmpStrs;
        }
        strs = tmpStrs;
        return strs;
    }

    /**
     * Splits one line into rows no wider than the current limit. The first row is limited to
     * startWidth and later rows to wrapWidth. For example, with 6-pixel characters, startWidth 10
     * and wrapWidth 20, "abcdef" becomes "a", "bcd", "ef".
     */
    private static String[] wrapLine(Vector elements, String s, Font f, int startWidth, int wrapWidth, boolean processedForEmojis) {
        // Tail-recursive wrapping: when a line exceeds the wrap width, it records the split
        // and continues on the remainder (processed by the next loop iteration).
        for (;;) {
            if (s == null || s.length() == 0) {
                // Only an empty or null input reaches this return, because each remainder starts
                // at the character that did not fit and is never empty.
                return new String[] { "" };
            }
            // Created on the first pass only; the same Vector collects rows across every pass of
            // the outer loop.
            if (elements == null) {
                elements = new Vector();
            }
            // Each pass rescans the current remainder from index 0, so begIndex stays 0 and every
            // row is a prefix of s.
            char[] ch = s.toCharArray();
            int begIndex = 0;
            int width = 0;
            int i = 0;

            while (i < ch.length) {
                if (!processedForEmojis) {
                    width += f.charWidth(ch[i]);
                    // A row's first character or tag stays on it even when it alone is too wide,
                    // unless the row is a narrower first row, which is then left empty; so every
                    // pass takes something from s.
                    if (width > startWidth && (i > 0 || startWidth < wrapWidth)) {
                        startWidth = wrapWidth;
                        elements.addElement(s.substring(begIndex, i));
                        width = 0;
                        // Leaves the overflowing character for the next row; the i-- has no
                        // effect, since the scan restarts at 0.
                        s = s.substring(i--);
                        break;
                    }
                    if (i != ch.length - 1) {
                        i++;
                        continue;
                    }
                    // The whole remaining text fits, so it becomes the last row, and control falls
                    // through to return all the rows.
                    elements.addElement(s.substring(begIndex, ch.length));
                } else if (ch[i] == '/') {
                    int[] index = new int[1];
                    if ((index[0] = UiHelper.indexOfPrefixAt(s, i + 1, EmojiPanel.emojiKeys)) == -1) {
                        width += f.charWidth(ch[i]);
                        if (width > startWidth && (i > 0 || startWidth < wrapWidth)) {
                            startWidth = wrapWidth;
                            elements.addElement(s.substring(begIndex, i));
                            width = 0;
                            s = s.substring(i--);
                            break;
                        }
                        if (i != ch.length - 1) {
                            i++;
                            continue;
                        }
                        elements.addElement(s.substring(begIndex, ch.length));
                    } else {
                        // tagLen counts the slash, so a two-character key spans three characters.
                        int tagLen = EmojiPanel.emojiKeys[index[0]].length() + 1;
                        width += EmojiPanel.cellWidth;
                        if (width > startWidth && (i > 0 || startWidth < wrapWidth)) {
                            startWidth = wrapWidth;
                            elements.addElement(s.substring(begIndex, i));
                            // The tag that did not fit begins the remainder, and the next pass
                            // measures it again against wrapWidth.
                            s = s.substring(i);
                            break;
                        }
                        // Stops when the tag ends the string exactly; otherwise jumps past the tag
                        // and keeps scanning.
                        if (i != ch.length - tagLen) {
                            i += tagLen - 1;
                            i++;
                            continue;
                        }
                        elements.addElement(s.substring(begIndex, ch.length));
                    }
                } else {
                    width += f.charWidth(ch[i]);
                    if (width > startWidth && (i > 0 || startWidth < wrapWidth)) {
                        startWidth = wrapWidth;
                        elements.addElement(s.substring(begIndex, i));
                        width = 0;
                        s = s.substring(i--);
                        break;
                    }
                    if (i != ch.length - 1) {
                        i++;
                        continue;
                    }
                    elements.addElement(s.substring(begIndex, ch.length));
                }
                // Reached only after the final row has been added by one of the branches above.
                String[] strs = new String[elements.size()];
                elements.copyInto(strs);
                return strs;
            }
        }
    }
    /**
     * Paints segments, such as those from splitAtTags, left to right in a single row starting at
     * x. Text is vertically centred in h and emoji cells against the font height.
     */
    public static void drawTextLines(Graphics g, String[] strs, int x, int y, int w, int h) {
        if(strs == null) {
            return;
        }
        int tmpColor = g.getColor();
        Font tmpFont = g.getFont();
        if(strs == null || strs.length <= 0) {
            return;
        }
        for(int i = 0; i < strs.length; i++) {
            if(strs[i] == null) {
                continue;
            }
            int index = -1;
            // A segment counts as an emoji only if it is at least three characters long, starts
            // with '/' and has a known key right after it.
            if(strs[i].length() >= 3 && strs[i].charAt(0) == '/' && (index = UiHelper.indexOfPrefixAt(strs[i], 1, EmojiPanel.emojiKeys)) != -1) {
                int offsetY = y + (g.getFont().getHeight() - EmojiPanel.cellHeight) / 2;
                // drawCell paints at the origin, so the graphics are translated to the cell
                // position and then translated back.
                g.translate(x, offsetY);
                EmojiPanel.drawCell(g, index);
                g.translate(-x, -offsetY);

                x += EmojiPanel.cellWidth;
            } else {
                g.setColor(tmpColor);
                g.setFont(tmpFont);
                // Anchor 20 is TOP | LEFT, so x and y give the text's top-left corner.
                g.drawString(strs[i], x, y + (h - g.getFont().getHeight()) / 2, 20);
                x += UiHelper.getStringWidth(strs[i], tmpFont, false);
            }
        }
        // Restores the colour and font captured on entry, so callers see no change in state.
        g.setColor(tmpColor);
        g.setFont(tmpFont);
    }
    /**
     * Draws nothing when there is nothing to scroll: either valueMax is not positive, or the view
     * is at the top and h covers valueMax.
     */
    public static void drawScrollBar(Graphics g, int x, int y, int w, int h, int value, int valueMax) {
        if (valueMax <= 0) {
            return;
        }
        if (value <= 0 && h >= valueMax) {
            return;
        }
        g.setColor(2250069);
        UiHelper.fillRect(g, x, y, w, h, 0, 0);

        // Tracks taller than 12 pixels get three-line end caps, and the thumb is confined to the
        // inner h - 12 pixels, 6 from each end. value and valueMax are rescaled by the same innerH
        // / h factor.
        if (h > 12) {
            g.setColor(8902785);
            g.drawLine(x + 2, y + 2, x + w - 2, y + 2);
            g.drawLine(x + 3, y + 3, x + w - 3, y + 3);
            g.drawLine(x + 4, y + 4, x + w - 4, y + 4);

            g.drawLine(x + 2, (y + h) - 2, x + w - 2, (y + h) - 2);
            g.drawLine(x + 3, (y + h) - 3, x + w - 3, (y + h) - 3);
            g.drawLine(x + 4, (y + h) - 4, x + w - 4, (y + h) - 4);

            int innerH = h - 12;
            value = value * innerH / h;
            valueMax = valueMax * innerH / h;
            h = innerH;

            y += 6;
        }
        // The thumb offset is value * h / valueMax, and its height is h * h / valueMax rounded up.
        // For example, h 100, value 50 and valueMax 400 rescale to 88, 44 and 352, which gives a
        // thumb 11 pixels into the inner track and 22 pixels tall.
        int barY = y + value * h / valueMax;
        int barH = (h * h + valueMax - 1) / valueMax;
        // Cuts the thumb off at the track's bottom edge.
        if (barY + barH > y + h) {
            barH = y + h - barY;
        }
        g.setColor(8902785);
        UiHelper.fillRect(g, x, barY, w, barH, 0, 0);
    }
    /**
     * The arc arguments are ignored; a plain filled rectangle is always drawn.
     */
    private static void fillRect(Graphics g, int x, int y, int w, int h, int arcWidth, int arcHeight) {
        g.fillRect(x, y, w, h);
    }

    /**
     * Covers the w by h area with copies of the sprite placed on a grid, using ceiling counts. For
     * example, w 50 with 16-pixel tiles gives 4 columns, and the clip trims the last column to 2
     * pixels.
     */
    public static void drawTiled(Graphics g, TileSprite item, int x, int y, int w, int h) {
        if (item == null) {
            return;
        }
        int tmpClipX = g.getClipX();
        int tmpClipY = g.getClipY();
        int tmpClipWidth = g.getClipWidth();
        int tmpClipHeight = g.getClipHeight();

        int width = item.getWidth();
        int height = item.getHeight();

        g.clipRect(x, y, w, h);
        for (int i = 0; i < (h + height - 1) / height; i++) {
            for (int j = 0; j < (w + width - 1) / width; j++) {
                // The sprite's position is changed in place and is left at the last tile painted.
                item.setPosition(x + j * width, y + i * height);
                item.paint(g);
            }
        }
        // Restores the caller's clip, which clipRect above had narrowed.
        g.setClip(tmpClipX, tmpClipY, tmpClipWidth, tmpClipHeight);
    }

    // Draws a rounded rectangle; falls back to a regular rect if arc dimensions are non-positive.
    private static void drawRoundRect(Graphics g, int x, int y, int w, int h, int arcWidth, int arcHeight) {
        if (arcWidth <= 0 || arcHeight <= 0) {
            g.drawRect(x, y, w, h);
        } else {
            g.drawRoundRect(x, y, w, h, arcWidth, arcHeight);
        }
    }
    /**
     * Draws at the current translation origin (0,0) with 2-pixel arcs. It adds an outer outline,
     * two inner rings in bak_in_color, then the same two rings again in line_in_color, clipped
     * first to a 2-pixel strip along the top and then to a 2-pixel strip along the left, so those
     * two edges are highlighted.
     */
    public static void drawBevelBox(Graphics g, int x, int y, int w, int h, int line_out_color, int line_in_color, int bak_in_color, int bak_out_color) {
        int arc_x = 2;
        int arc_y = 2;
        int tmpClipX = g.getClipX();
        int tmpClipY = g.getClipY();
        int tmpClipWidth = g.getClipWidth();
        int tmpClipHeight = g.getClipHeight();
        g.setColor(line_out_color);
        UiHelper.drawRoundRect(g, 0, 0, w, h, arc_x, arc_y);
        g.setColor(bak_in_color);
        UiHelper.drawRoundRect(g, 1, 1, w - 2, h - 2, arc_x, arc_y);
        UiHelper.drawRoundRect(g, 2, 2, w - 4, h - 4, arc_x, arc_y);
        g.setColor(line_in_color);
        g.clipRect(1, 1, w - 2, 2);
        UiHelper.drawRoundRect(g, 1, 1, w - 2, h - 2, arc_x, arc_y);
        UiHelper.drawRoundRect(g, 2, 2, w - 4, h - 4, arc_x, arc_y);
        // The clip must be restored before the second strip, because clipRect only narrows:
        // without this step the left strip would be intersected with the top one.
        g.setClip(tmpClipX, tmpClipY, tmpClipWidth, tmpClipHeight);
        g.clipRect(1, 1, 2, h - 2);
        UiHelper.drawRoundRect(g, 1, 1, w - 2, h - 2, arc_x, arc_y);
        UiHelper.drawRoundRect(g, 2, 2, w - 4, h - 4, arc_x, arc_y);
        g.setClip(tmpClipX, tmpClipY, tmpClipWidth, tmpClipHeight);
    }

    /**
     * Accepts only ASCII '0' to '9', so signs, spaces and other digit scripts fail. An empty
     * string returns true.
     */
    public static boolean isDigits(String str) {
        if (str == null) {
            return false;
        }
        boolean isTrue = true;
        char[] ch = str.toCharArray();
        for (int i = 0; i < ch.length; i++) {
            if (ch[i] < '0' || ch[i] > '9') {
                isTrue = false;
                break;
            }
        }
        return isTrue;
    }
    /**
     * Any text Long.parseLong rejects, including values out of long range, yields 0. A leading
     * minus sign is accepted, so "-5" gives -5.
     */
    public static long parseLongOrZero(String str) {
        try {
            return Long.parseLong(str);
        } catch (NumberFormatException e) {
            return 0L;
        }
    }
    public static String longToString(long l) {
        try {
            return Long.toString(l);
        } catch (NumberFormatException e) {
            return "";
        }
    }
    /**
     * Pads single-digit values with a leading "0", so 7 gives "07". Values of 10 or more keep all
     * their digits, so 123 gives "123".
     */
    public static String formatTwoDigits(int number) {
        if (number < 10) {
            return new StringBuffer().append("0").append(number).toString();
        }
        return new StringBuffer().append("").append(number).toString();
    }

    // Returns true for CJK Unified Ideographs (U+4E00–U+9FA5).
    public static boolean isCjkChar(char ch) {
        return ch >= '\u4e00' && ch <= '\u9fa5';
    }

    // Creates an empty request with its sequence set to 100.
    public static ItemListData createRequest(long accountId) {
        ItemListData result = new ItemListData();
        result.sequence = 100;
        result.accountId = accountId;
        result.itemList = new Vector();
        result.blobList = new Vector();
        return result;
    }

    // Serializes the request, prefixed with its total length (including the prefix) as a big-endian short.
    private static byte[] encodeRequest(ItemListData result) {
        DataWriter dataWriter = new DataWriter();
        result.writeTo(dataWriter);
        short length = 0;
        try {
            // The payload is serialized once here only to learn its length.
            length = (short)dataWriter.toByteArray().length;
        } catch (Exception e) {
            e.printStackTrace();
        }
        byte[] buffer = new byte[length + 2];
        try {
            System.arraycopy(dataWriter.toByteArray(), 0, buffer, 2, length);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The prefix counts itself. For example, a 10-byte payload gives a 12-byte result whose
        // first two bytes are 0 and 12.
        length += 2;
        if (buffer != null) {
            buffer[0] = (byte)(length >> 8 & 255);
            buffer[1] = (byte)(length & 255);
        }
        byte[] ret = new byte[length];

        try {
            System.arraycopy(buffer, 0, ret, 0, ret.length);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Appends a single entry to the shared request: command num, second id 1 and the writer's
     * bytes. It then encodes the whole request, so the result includes every entry added before.
     */
    public static byte[] addRequest(short num, ItemListData result, DataWriter writer) {
        // count rises once per call.
        result.count++;
        ShortPair id = new ShortPair();
        id.command = num;
        id.secondId = 1;
        byte[] ret = null;

        try {
            byte[] data = writer.toByteArray();
            result.itemList.addElement(id);
            result.blobList.addElement(data);
            ret = UiHelper.encodeRequest(result);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * count rises once for the whole batch, not once per entry.
     */
    public static byte[] addRequests(short[] nums, ItemListData result, DataWriter[] dataWriter) {
        result.count++;
        for (int i = 0; i < nums.length; i++) {
            ShortPair id = new ShortPair();
            id.command = nums[i];
            id.secondId = 1;
            try {
                // If reading a writer throws, the exception is printed and nothing is added for
                // that entry, and the loop moves on to the next one.
                byte[] data = dataWriter[i].toByteArray();
                result.itemList.addElement(id);
                result.blobList.addElement(data);
                UiHelper.encodeRequest(result);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The returned bytes hold every entry accumulated in the request so far.
        return UiHelper.encodeRequest(result);
    }

    /**
     * Copies the record's fields into a new GameIcon. The timestamp is cast to short, keeping only
     * its low 16 bits. A null record yields null.
     */
    public static GameIcon toRecordView(SeatRecord record) {
        if (record == null) {
            return null;
        }
        return new GameIcon(record.id, record.name, record.seatState, record.iconIndex, record.seat, record.score, record.flags, record.winRate, record.mode, record.state, (short) record.timestamp);
    }

}
