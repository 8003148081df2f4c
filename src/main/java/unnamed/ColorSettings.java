package unnamed;

/**
 * Default display and sound settings; colors are 0xRRGGBB.
 */
public final class ColorSettings {

	public boolean soundEnabled = true;

	public boolean vibrateEnabled = true;

	public int highlightColor = 0xffffff;

	public int borderColor = 0x87d881;

	public int textColor = 0xcccccc;

	public int shadowColor = 255;

	public int focusColor = 0x800000;

	public int backColor = 0;

	public int accentColor = 0xff;

	public int labelColor = 0xffffff;

	public int fontSize = 8;

	public boolean showHints = true;
}
