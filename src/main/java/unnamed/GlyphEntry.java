/*
 * Holds an action character, an id and a listener, plus a delay counted in 500 ms frames.
 */
package unnamed;

public final class GlyphEntry {
    char action;
    int id;
    ItemListener listener;
    /**
     * Delay in 500 ms units, at least 1.
     */
    int frames;

    public GlyphEntry(final DelayedActionRunner runner, final int id, final char action, final int delay, final ItemListener listener) {
        this.action = '\0';
        this.id = 0;
        this.listener = null;
        this.frames = 0;
        this.action = action;
        this.id = id;
        // Integer division rounds down, so a delay of 1200 gives 2 frames, while 300 gives 0 and
        // is raised to 1.
        if ((this.frames = delay / 500) <= 0) {
            this.frames = 1;
        }
        this.listener = listener;
    }
}
