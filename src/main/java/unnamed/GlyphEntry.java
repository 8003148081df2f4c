package unnamed;

public final class GlyphEntry {
    char ch;
    int position;
    ItemListener glyph;
    /**
     * Delay in 500 ms units, at least 1.
     */
    int frames;

    public GlyphEntry(final DelayedActionRunner itemAction, final int n, final char c, final int n2, final ItemListener glyph) {
        this.ch = '\0';
        this.position = 0;
        this.glyph = null;
        this.frames = 0;
        this.ch = c;
        this.position = n;
        // For example 1200 ms gives 2 units; values below 500 are raised to 1.
        if ((this.frames = n2 / 500) <= 0) {
            this.frames = 1;
        }
        this.glyph = glyph;
    }
}
