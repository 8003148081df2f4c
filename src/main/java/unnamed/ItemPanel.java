package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Sprite that keeps a fixed number of tile layers and paints them at an offset.
 */
public final class ItemPanel extends AnimatedSprite {
    Vector layers;
    private int slotCount;

    public ItemPanel() {
        // The layer count is fixed at 4 whatever the stream says.
        slotCount = 4;
        layers = new Vector();
    }

    // always returns the second layer, whatever the index
    private TileLayer getLayer(final int n) {
        return (TileLayer) layers.elementAt(1);
    }

    public final void paintAt(final Graphics graphics, final int x, final int y) {
        graphics.translate(x, y);
        // Every layer is painted with zero offsets, since the whole graphics context has already
        // been translated.
        for (int i = 0; i < layers.size(); ++i) {
            ((TileLayer) layers.elementAt(i)).paintLayer(graphics, 0, 0, 0, 0);
        }
        if (getLayer(1) != null) {
            final Vector tiles = getLayer(1).tiles;
            // Steps the current frame animation of each sprite group in the second layer once per
            // paint.
            for (int j = 0; j < tiles.size(); ++j) {
                final SpriteGroup spriteGroup = (SpriteGroup) tiles.elementAt(j);
                final SpriteFrame animation;
                if ((animation = (SpriteFrame) spriteGroup.getFrame(spriteGroup.frameIndex)) != null) {
                    animation.update();
                }
            }
        }
        graphics.translate(-x, -y);
    }

    public final void load(final DataInputStream dataInputStream, final int version) throws IOException {
        super.load(dataInputStream, version);
        final short layerCount = dataInputStream.readShort();
        // Cleared before reading so that reloading does not add to the old layers.
        layers.removeAllElements();
        int i = 0;
        while (i < slotCount) {
            final TileLayer tileLayer = new TileLayer(i);
            // The stream holds data only for the first layerCount layers; the rest stay empty so there
            // are always slotCount layers.
            if (i < layerCount) {
                tileLayer.load(dataInputStream, version);
            }
            layers.addElement(tileLayer);
            ++i;
        }
    }
}
