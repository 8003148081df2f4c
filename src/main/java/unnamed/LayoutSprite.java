package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * One frame of a SpriteFrame (resource table type 2): tiles of type 1 placed at offsets. Its size
 * is the box that holds all of them.
 */
public final class LayoutSprite extends AnimatedSprite {

    private int[] offsetX, offsetY;

    public LayoutSprite() {
    }

    /**
     * After the base data: a short count, then per part a short index into the type 1 entries and
     * a short x and y.
     */
    public final void load(DataInputStream stream, int version) throws IOException {
        super.load(stream, version);
        int count = stream.readShort();
        createFrames(count);
        offsetX = new int[count];
        offsetY = new int[count];
        // The size starts at 0, so parts at negative offsets never shrink the box. For example,
        // parts at x 4 width 10 and x -2 width 3 give width 14.
        int w = 0;
        int h = 0;
        for (int i = 0; i < count; i++) {
            // The index, x and y are read even for a null entry, which keeps the stream aligned.
            // Null parts are left out of the size and of painting.
            children[i] = (AnimatedSprite) ResourceTable.getCurrent().getEntry(1, stream.readShort());
            offsetX[i] = stream.readShort();
            offsetY[i] = stream.readShort();
            if (children[i] != null) {
                w = Math.max(w, offsetX[i] + children[i].getWidth());
                h = Math.max(h, offsetY[i] + children[i].getHeight());
            }
        }
        setSize(w, h);
    }

    public final void paintAt(Graphics g, int x, int y) {
        if (children == null) {
            return;
        }
        for (int i = 0; i < children.length; i++) {
            if (children[i] != null) {
                children[i].paintAt(g, x + offsetX[i], y + offsetY[i]);
            }
        }
    }
}
