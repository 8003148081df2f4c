package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Resource table type 6: a reference to an entry of an earlier kind, painted in its place.
 */
public final class TileRef extends AnimatedSprite {

    public TileRef() {
    }

    /**
     * After the base data: the kind and the index of the entry referred to, as two shorts.
     */
    public final void load(DataInputStream stream, int version) throws IOException {
        super.load(stream, version);
        int kind = stream.readShort();
        int index = stream.readShort();
        // A single frame slot; children[0] holds the entry referred to.
        createFrames(1);
        children[0] = (AnimatedSprite) ResourceTable.getCurrent().getEntry(kind, index);
        // The lookup can give null; the size is then left as the base data set it, and paintAt
        // draws nothing.
        if (children[0] != null) {
            setSize(children[0].getWidth(), children[0].getHeight());
        }
    }

    public final void paintAt(Graphics g, int x, int y) {
        if (children[0] != null) {
            children[0].paintAt(g, x, y);
        }
    }
}
