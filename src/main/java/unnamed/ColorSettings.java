/*
 * Holds mutable display options as public fields with fixed defaults: booleans for link and image
 * handling, ints for colors and font size.
 */
package unnamed;

/**
 * Default browser display settings; colors are 0xRRGGBB.
 */
public final class ColorSettings {

	public boolean loadImages = true;

	public boolean underlineLinks = true;

	public int highlightColor = 0xffffff;

	public int borderColor = 0x87d881;

	public int textColor = 0xcccccc;

	public int imageFill = 255;

	public int selectionFill = 0x800000;

	public int imageMark = 0;

	public int accentColor = 0xff;

	public int selectionText = 0xffffff;

	public int fontSize = 8;

	public boolean showEachImage = true;
}
