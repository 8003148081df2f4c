/*
 * A label widget that lays text out into lines and paints them, with optional word wrap, marquee
 * scrolling, outline and underline. setText goes through layoutText, which handles inline [meta
 * ...] tags when wrapping is on. One tag sets this label's colour and font. Two or more split the
 * text into one child label per tagged run, placed one after another like inline spans. layoutText
 * fills lines, lineWords and lineHeights and sizes the widget. paintText reads those arrays each
 * frame and moves the marquee by changing scrollX.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class RichTextLabel extends Widget {

    public String[] lines;
    /**
     * Per-line pieces from UiHelper.splitAtTags, drawn only when wordWrap is on. The multi-run
     * layout sets it to an empty array.
     */
    private String[][] lineWords;
    int[] lineHeights; // height of each line in rich text mode
    private int textAnchor; // anchor used when drawing plain text
    public int textAlign;
    public int scrollX; // text scroll offset
    /**
     * X offset added to the first line only. The multi-run layout sets it on a child so the run
     * continues where the previous one ended.
     */
    private int indentX;
    /**
     * Width of the laid-out text. The marquee restarts once scrollX has gone past -contentWidth.
     */
    public int contentWidth;
    public Font font;
    public int textColor; // color when not selectable
    public int textColorActive; // if >= 0, used when focused
    public boolean autoScroll; // marquee text when focused & too wide (requires scrollContainer)
    public boolean showLink; // draw an underline below each line
    public boolean wordWrap;
    public boolean alwaysVisible;

    /**
     * Widget whose focus drives the marquee; only setAutoScroll sets it, and always to this label
     * itself.
     */
    private Widget scrollContainer;

    public boolean outlined; // draw plain text with an outline
    public int outlineColor;

    private boolean autoSize; // when true, the width follows the text
    public int lineHeight; // line height override when > 0
    private int scrollDelay; // frames to wait before the marquee starts moving

    public int padding;

    public RichTextLabel() {
        this.scrollDelay = 8;
        this.textAnchor = Graphics.LEFT;
        this.padding = 2;
        this.outlined = false;
        this.outlineColor = 0;
        this.wordWrap = false;
        this.autoSize = true;
        this.font = AppManager.defaultFont;
        this.textColor = 0xA8A8A8;
        this.textColorActive = -1;
        this.textAlign = Graphics.LEFT;
    }

    /**
     * Uses the same defaults as the no-argument constructor, then lays out the text with wrapping
     * off.
     */
    public RichTextLabel(final String text) {
        this.scrollDelay = 8;
        this.textAnchor = Graphics.LEFT;
        this.padding = 2;
        this.outlined = false;
        this.outlineColor = 0;
        this.wordWrap = false;
        this.autoSize = true;
        this.font = AppManager.defaultFont;
        this.textColor = 0xA8A8A8;
        this.textColorActive = -1;
        this.textAlign = Graphics.LEFT;
        this.setText(text);
    }

    /**
     * The marquee runs while this label is focused, and clipping keeps the moving text inside its
     * bounds. Passing false does not turn clipping back off.
     */
    public final void setAutoScroll(final boolean b) {
        this.scrollContainer = this;
        this.autoScroll = b;
        if (b) {
            this.setClipping(true);
        }
    }

    /**
     * Turns auto size off and clips, so later layouts keep the current width instead of fitting
     * the text. Call it before setText, since layout reads autoSize.
     */
    public final void disableAutoSize(final boolean b) {
        this.autoSize = false;
        this.setClipping(true);
    }

    /**
     * Width 0 skips width-based wrapping: the text stays on one line, and with auto size on the
     * widget is as wide as the text.
     */
    public final void setText(final String s) {
        this.setText(s, 0, this.wordWrap);
    }

    /**
     * The same width serves as the first line's width and the width of every later line.
     */
    public final void setText(final String text, final int width, final boolean wordWrap) {
        this.layoutText(text, width, width, wordWrap);
    }

    /**
     * With auto size off both widths become a large negative sentinel, so the maxWidth > 0 wrap branch
     * is skipped and each text is laid out as one unwrapped line.
     */
    private void layoutText(String s, int startWidth, int maxWidth, final boolean wordWrap) {
        // Drops any child labels left by an earlier multi-run layout.
        this.removeAllChildren();
        if (!this.autoSize) {
            startWidth = -1879048193;
            maxWidth = -1879048193;
        }
        final String metaTag;
        // The multi-run path needs wrapping on and at least two tags. The second search starts one
        // character after the first tag's opening bracket. With wrapping off, tags stay in the
        // text as literal characters.
        if (wordWrap && (metaTag = findMetaTag(s, 0)) != null) {
            final String nextMetaTag;
            if ((nextMetaTag = findMetaTag(s, s.indexOf(metaTag, 0) + 1)) != null) {
                // several meta tags: one child label per tagged run
                int totalWidth = 0;
                final int rowWidth = maxWidth;
                final RichTextLabel textLabel = this;
                if (s != null && wordWrap) {
                    int runStart = 0;
                    int runEnd = -1;
                    int rowX = 0;
                    // In this loop padding holds the y of the current row's top, starting from the
                    // label's own padding.
                    int padding = textLabel.padding;
                    int rowHeight = 0;
                    textLabel.removeAllChildren();
                    RichTextLabel segment = null;
                    // Each pass lays out the run from one meta tag up to the next (or to the end)
                    // as its own child, so runStart and runEnd always bracket the current run.
                    while (runEnd < s.length()) {
                        final String followingTag;
                        // Searching from runStart+1 skips the tag that opens the current run. Any
                        // text before the first tag forms a run of its own.
                        if ((followingTag = findMetaTag(s, runStart + 1)) != null) {
                            runEnd = s.indexOf(followingTag, runStart + 1);
                        } else {
                            runEnd = s.length();
                        }
                        String substring;
                        if (runEnd - runStart == s.length()) {
                            substring = s;
                        } else {
                            substring = s.substring(runStart, runEnd);
                        }
                        // Each run gets a fresh child with no padding. Its own layoutText finds
                        // the run's single tag, applies its colour and font and strips it.
                        segment = new RichTextLabel();
                        segment.padding = 0;
                        // rowX is the x where the previous run ended; if the first character of this
                        // run does not fit in what is left, the run starts on a fresh row.
                        int runWidth = rowWidth - rowX;
                        if (rowWidth > 0 && runWidth < segment.font.charWidth(substring.charAt(0))) {
                            // Example: with rowWidth 100 and rowX 96, a 6 px first character does
                            // not fit in the 4 px left, so the run takes a full 100 px row from x
                            // 0.
                            runWidth = rowWidth;
                            rowX = 0;
                            // Starting a fresh row moves the baseline down by the previous row
                            // height rowHeight.
                            padding += rowHeight;
                        }
                        // The child wraps its first line to runWidth and every later line to the
                        // full rowWidth.
                        segment.layoutText(substring, runWidth, rowWidth, wordWrap);
                        // A run that starts partway along a row is indented by rowX. It is centred
                        // vertically against the previous row's last-line height.
                        if (runWidth < rowWidth) {
                            segment.indentX = rowX;
                            final String[] lines = segment.lines;
                            segment.setPosition(0, padding + (rowHeight - UiHelper.getStringHeight(lines[lines.length - 1], segment.font, wordWrap) - 1) / 2);
                        } else {
                            segment.setPosition(0, padding);
                        }
                        final String[] lines;
                        int lastLineX;
                        // Only a one-line child ends on the row where it started, so only then
                        // does its indent count toward where the next run begins.
                        if ((lines = segment.lines).length == 1) {
                            lastLineX = segment.indentX;
                        } else {
                            lastLineX = 0;
                        }
                        // rowX, rowHeight and padding now describe the row where this child ended:
                        // the x where its text stops, its last line's height plus one, and that
                        // row's top y.
                        rowX = lastLineX + UiHelper.getStringWidth(lines[lines.length - 1], segment.font, wordWrap);
                        rowHeight = UiHelper.getStringHeight(lines[lines.length - 1], segment.font, wordWrap) + 1;
                        padding = segment.getY() + segment.getHeight() - rowHeight;
                        textLabel.addChild(segment);
                        // Children are not selectable, so they paint in textColor, which is copied
                        // from the colour their tag set.
                        segment.selectable = false;
                        segment.textColor = segment.foreground;
                        runStart = runEnd;
                    }
                    // With no positive row width, the label is as wide as the right end of the
                    // last child.
                    if ((totalWidth = rowWidth) <= 0) {
                        totalWidth = segment.getX() + segment.indentX + segment.getWidth();
                    }
                    // The height reaches the bottom of the last row and adds the label's padding
                    // on both sides.
                    textLabel.setSize(totalWidth, padding + rowHeight + 2 * textLabel.padding);
                    textLabel.contentWidth = totalWidth;
                    // With empty lines, paintText draws no text of its own; the child labels carry
                    // it.
                    textLabel.lines = new String[0];
                    textLabel.lineWords = new String[0][];
                }
                return;
            }
        }
        // Only this path stores the wrap flag; the multi-run path leaves it as it was.
        this.wordWrap = wordWrap;
        if (s != null) {
            String tag;
            if (wordWrap && (tag = findMetaTag(s, 0)) != null) {
                final String fontColor;
                if ((fontColor = findAttribute(tag, "fontColor")) != null) {
                    int parseInt = this.foreground;
                    try {
                        // Accepts hex with a 0x prefix or plain decimal; e.g. fontColor="0xFF0000"
                        // gives 16711680.
                        if (fontColor.startsWith("0x")) {
                            parseInt = Integer.parseInt(fontColor.substring(2), 16);
                        } else {
                            parseInt = Integer.parseInt(fontColor);
                        }
                    } catch (Exception ex) {
                    }
                    // A value that does not parse keeps the current colour.
                    this.foreground = parseInt;
                }
                final String fontSize;
                if ((fontSize = findAttribute(tag, "fontSize")) != null) {
                    // Any other size word leaves the font unchanged.
                    if (fontSize.equals("small")) {
                        this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                    } else if (fontSize.equals("medium")) {
                        this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
                    } else if (fontSize.equals("large")) {
                        this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
                    }
                }
                final String fontVal;
                // fontVal gives face, style and size as three decimal integers for Font.getFont.
                // It is read after fontSize, so a valid fontVal wins. Any parse or font error
                // keeps the font that was already set.
                if ((fontVal = findAttribute(tag, "fontVal")) != null) {
                    final String[] splitByDelimiter = UiHelper.splitByDelimiter(fontVal, ",");
                    try {
                        this.font = Font.getFont(Integer.parseInt(splitByDelimiter[0], 10), Integer.parseInt(splitByDelimiter[1], 10), Integer.parseInt(splitByDelimiter[2], 10));
                    } catch (Exception ex) {
                    }
                }
                // Removes every meta tag, not only the one whose attributes were applied.
                s = stripMetaTags(s);
            }
            // A positive width wraps the text through UiHelper. Otherwise the text stays on one
            // line and maxWidth becomes its measured width.
            if (maxWidth > 0) {
                this.lines = UiHelper.wrapText(s, this.font, startWidth, maxWidth, wordWrap);
            } else {
                this.lines = new String[]{s};
                maxWidth = UiHelper.getStringWidth(s, this.font, wordWrap);
            }
            int totalHeight = 0;
            // In wrapped mode a positive lineHeight overrides each line's measured height, and
            // each line adds its height plus one pixel. E.g. 3 lines of 14 px with padding 2 give
            // 3*15 + 4 = 49.
            if (wordWrap) {
                this.lineHeights = new int[this.lines.length];
                this.lineWords = new String[this.lines.length][];
                for (int i = 0; i < this.lineWords.length; ++i) {
                    this.lineWords[i] = UiHelper.splitAtTags(this.lines[i]);
                    int stringHeight;
                    if (this.lineHeight > 0) {
                        stringHeight = this.lineHeight;
                    } else {
                        stringHeight = UiHelper.getStringHeight(this.lines[i], this.font, wordWrap);
                    }
                    this.lineHeights[i] = stringHeight;
                    totalHeight += stringHeight + 1;
                }
            } else {
                for (int j = 0; j < this.lines.length; ++j) {
                    totalHeight += UiHelper.getStringHeight(this.lines[j], this.font, wordWrap) + 1;
                }
            }
            int width;
            // With auto size off the current width is kept, so paintText shifts any wider line
            // left.
            if (this.autoSize) {
                width = maxWidth;
            } else {
                width = this.width;
            }
            this.setSize(width, totalHeight + 2 * this.padding);
            this.contentWidth = maxWidth;
            return;
        }
        // Null text shrinks the label to zero size and leaves the previous lines in place.
        this.setSize(0, 0);
    }

    /**
     * Removes the first tag again and again until none is left. A tag ends at the first [/meta] in
     * the string, or if there is none, at the first /]. For example "a[meta x/]b" becomes "ab".
     */
    public static String stripMetaTags(String string) {
        String substring = string;
        if (string != null) {
            while (true) {
                if (findMetaTag(substring, 0) == null) {
                    break;
                }
                final int index = substring.indexOf("[meta ");
                final int closeIndex = substring.indexOf("[/meta]");
                int n = closeIndex + "[/meta]".length();
                if (closeIndex == -1) {
                    n = substring.indexOf("/]") + "/]".length();
                }
                final String after = substring.substring(n);
                if (index > 0) {
                    final String before = substring.substring(0, index);
                    substring = new StringBuffer().append(before).append(after).toString();
                } else {
                    substring = after;
                }
            }
        }
        return substring;
    }

    /**
     * Returns the whole tag from the first [meta at or after index through its closing [/meta], or
     * failing that through /]. Returns null for null text, an index at or past the end, or a tag
     * with no closing. A negative index counts as 0.
     */
    private static String findMetaTag(final String s, final int index) {
        int from = index;
        if (from < 0) {
            from = 0;
        }
        final int start;
        if (s != null && from < s.length() && (start = s.indexOf("[meta ", from)) != -1) {
            int closeIndex = s.indexOf("[/meta]", start);
            int end = closeIndex + "[/meta]".length();
            if (closeIndex == -1) {
                closeIndex = s.indexOf("/]", start);
                end = closeIndex + "/]".length();
            }
            if (closeIndex != -1) {
                return s.substring(start, end);
            }
        }
        return null;
    }

    /**
     * Returns the text between the first two double quotes after the first match of name; e.g.
     * fontSize in [meta fontSize="large"/] gives large. Returns null if the name or either quote
     * is missing.
     */
    private static String findAttribute(final String tag, final String name) {
        if (tag != null) {
            int index;
            if ((index = tag.indexOf(name)) != -1) {
                final int openQuote = tag.indexOf("\"", index);
                index = tag.indexOf("\"", openQuote + 1);
                if (openQuote != -1 && index != -1) {
                    return tag.substring(openQuote + 1, index);
                }
            }
        }
        return null;
    }

    /**
     * Only the first line comes back, so wrapped text loses its later lines. Returns null before
     * any layout and after a multi-run layout, whose lines array is empty.
     */
    public final String getText() {
        if (this.lines != null && this.lines.length != 0) {
            return this.lines[0];
        }
        return null;
    }

    public final void setAlignment(int n) {
        this.textAlign = n;
        this.textAnchor = n;
    }

    public final void paintText(final Graphics graphics) {
        super.paintText(graphics);
        if (this.lines != null) {
            if (this.wordWrap) {
                if (this.lineWords == null) {
                    return;
                }
            }
            // The caller's font is saved here and restored after drawing.
            final Font font = graphics.getFont();
            graphics.setFont(this.font);
            // A selectable label that is not focused keeps the colour already on the Graphics.
            // When focused, a negative textColorActive falls back to focusedBorder if that is
            // non-negative.
            if (!this.selectable) {
                graphics.setColor(this.textColor);
            } else if (this.isFocused()) {
                if (this.textColorActive >= 0) {
                    graphics.setColor(this.textColorActive);
                } else if (this.focusedBorder >= 0) {
                    graphics.setColor(this.focusedBorder);
                }
            }
            int padding = this.padding;
            if (this.lines != null) {
                // A single line is centred vertically: plain text by the font height, and wrapped
                // text only when auto size is off. E.g. height 30 and font height 14 give (30 - 14
                // + 1) / 2 = 8.
                if (this.lines.length == 1) {
                    if (this.wordWrap) {
                        if (!this.autoSize) {
                            padding = (this.height - this.lineHeights[0]) / 2;
                        }
                    } else {
                        padding = (this.height - graphics.getFont().getHeight() + 1) / 2;
                    }
                }
                for (int i = 0; i < this.lines.length; ++i) {
                    if (this.wordWrap) {
                        int lineX = 0;
                        final int stringWidth = UiHelper.getStringWidth(this.lines[i], this.font, this.wordWrap);
                        if (this.textAlign == Graphics.HCENTER) {
                            lineX = (this.width - stringWidth) / 2;
                        }
                        boolean drawn = false;
                        // A fixed-width label whose line is too wide is shifted left by the
                        // overflow so the end stays visible; a 120 px line in a 100 px label moves
                        // 20 px left.
                        if (!this.autoSize && this.lineWords[i] != null && this.lineWords[i].length > 0 && stringWidth > this.width) {
                            // The anchor 20 is Graphics.TOP | Graphics.LEFT.
                            UiHelper.drawTextLines(graphics, this.lineWords[i], lineX + this.scrollX + ((i == 0) ? this.indentX : 0) - (stringWidth - this.width), padding, 20, this.lineHeights[i]);
                            drawn = true;
                        }
                        if (!drawn) {
                            UiHelper.drawTextLines(graphics, this.lineWords[i], lineX + this.scrollX + ((i == 0) ? this.indentX : 0), padding, 20, this.lineHeights[i]);
                        }
                        padding += this.lineHeights[i] + 1;
                    } else {
                        int anchorX = 0;
                        if (this.textAnchor == Graphics.HCENTER) {
                            anchorX = this.width / 2;
                        } else if (this.textAnchor == Graphics.RIGHT) {
                            anchorX = this.width;
                        }
                        if (this.outlined) {
                            UiHelper.drawOutlinedString(graphics, this.lines[i], anchorX + this.scrollX + ((i == 0) ? this.indentX : 0), padding, this.foreground, this.outlineColor, this.textAnchor | Graphics.TOP);
                        } else {
                            int textX = anchorX + this.scrollX + ((i == 0) ? this.indentX : 0);
                            final int textWidth;
                            // Overflowing plain text cancels the anchor offset and is shifted left
                            // by the overflow. textAnchor stays LEFT for every later paint.
                            if (!this.autoSize && (textWidth = UiHelper.getStringWidth(this.lines[i], this.font, this.wordWrap)) > this.width) {
                                textX = textX - (textWidth - this.width) - anchorX;
                                this.textAnchor = Graphics.LEFT;
                            }
                            graphics.drawString(this.lines[i], textX, padding, this.textAnchor | Graphics.TOP);
                        }
                        // Plain lines step down by the font height plus one pixel.
                        padding += this.font.getHeight() + 1;
                    }
                    // The underline lies on the next line's top edge and is two pixels shorter
                    // than the text.
                    if (this.showLink) {
                        graphics.drawLine(0, padding, UiHelper.getStringWidth(this.lines[i], this.font, this.wordWrap) - 2, padding);
                    }
                }
                if (this.lines.length > 0) {
                    // After the 8-frame delay the text moves 3 px left on each paint. Once scrollX
                    // passes -contentWidth, it restarts from the label's right edge.
                    if (this.autoScroll && this.scrollContainer != null && this.scrollContainer.isFocused() && UiHelper.getStringWidth(this.lines[0], this.font, this.wordWrap) > this.width) {
                        if (this.scrollX > -this.contentWidth) {
                            if (this.scrollDelay > 0) {
                                --this.scrollDelay;
                            } else {
                                this.scrollX -= 3;
                            }
                        } else {
                            this.scrollX = this.getWidth();
                        }
                        GameCanvas.getInstance().clearRepaintPending();
                    } else if (this.autoScroll) {
                        if (this.scrollX != 0) {
                            GameCanvas.getInstance().clearRepaintPending();
                        }
                        this.scrollDelay = 8;
                        this.scrollX = 0;
                    }
                }
            }
            graphics.setFont(font);
        }
    }
}
