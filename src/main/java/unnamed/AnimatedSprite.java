package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Base of the resource-pack sprites: a position, a size and an optional array of frames, of which
 * the one at frameIndex is painted. Not a Widget; createAnimator wraps it for the widget tree.
 */
public class AnimatedSprite {

    /**
     * The frames: only the one at frameIndex is painted, at this sprite's paint position plus the
     * frame's own x and y.
     */
    public AnimatedSprite[] children;
    public int frameIndex;
    public boolean loop, autoAdvance = true, enabled = true, selected;
    private int x, y, width, height;

    public final void createFrames(int n) {
        children = new AnimatedSprite[n];
    }

    public final AnimatedSprite getFrame(int i) {
        if (children == null || i < 0 || i >= children.length) {
            return null;
        }
        return children[i];
    }

    public final void setFrame(int i) {
        frameIndex = i;
    }

    /**
     * Size of the largest frame; a sprite without frames reports its own size.
     */
    public final int getFrameWidth() {
        // An empty array, or one holding only nulls, gives 0 rather than this sprite's own width.
        if (children == null) {
            return width;
        }
        int w = 0;
        for (int i = 0; i < children.length; ++i) {
            if (children[i] != null && children[i].getWidth() > w) {
                w = children[i].getWidth();
            }
        }
        return w;
    }

    public final int getFrameHeight() {
        if (children == null) {
            return height;
        }
        int h = 0;
        for (int i = 0; i < children.length; ++i) {
            if (children[i] != null && children[i].getHeight() > h) {
                h = children[i].getHeight();
            }
        }
        return h;
    }

    public final void setSize(int w, int h) {
        width = w;
        height = h;
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final int getX() {
        return x;
    }

    public final int getY() {
        return y;
    }

    /**
     * Paints at the sprite's own position, then steps to the next frame when autoAdvance is set.
     */
    public final void paint(Graphics g) {
        // Painting comes before the step, so the first paint after setFrame(i) shows frame i.
        paintAt(g, x, y);
        if (autoAdvance) {
            update();
        }
    }

    /**
     * Paints the current frame with its own offset added to x, y.
     */
    public void paintAt(Graphics g, int x, int y) {
        AnimatedSprite frame;
        // An out-of-range frameIndex, for example one left by setFrame, paints nothing, because
        // getFrame returns null for it.
        if ((frame = getFrame(frameIndex)) != null) {
            frame.paintAt(g, x + frame.x, y + frame.y);
        }
    }

    /**
     * One frame step; at the end it wraps when loop is set and otherwise stays on the last frame.
     */
    public void update() {
        if (children == null || children.length == 0) {
            return;
        }
        // On the last frame without loop the index stays put; an index already past the end also
        // stays there unless loop resets it to 0.
        if (frameIndex < children.length - 1) {
            ++frameIndex;
        } else if (loop) {
            frameIndex = 0;
        }
    }

    /**
     * The base holds nothing of its own in the stream; subclasses read their data after calling
     * this.
     */
    public void load(DataInputStream stream, int version) throws IOException {
    }

    /**
     * Copies position, size, state and the frame array (the frames themselves are shared).
     */
    public void copyFrom(AnimatedSprite other) {
        if (other == null) {
            return;
        }
        x = other.x;
        y = other.y;
        width = other.width;
        height = other.height;
        frameIndex = other.frameIndex;
        loop = other.loop;
        autoAdvance = other.autoAdvance;
        enabled = other.enabled;
        selected = other.selected;
        // Only the array reference is copied: storing into children[i] on the copy changes the
        // original too, but createFrames on the copy gives it a separate array.
        children = other.children;
    }

    /**
     * An Event that paints this sprite, sized to its largest frame.
     */
    public final Event createAnimator() {
        Event event = new Event();
        event.setContent(this);
        return event;
    }
}
