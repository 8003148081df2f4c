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

    public final void paintAt(final Graphics graphics, final int n, final int n2) {
        graphics.translate(n, n2);
        int n3 = 0;
        int n4 = 0;
        int n5 = 0;
        int n6 = 0;
        final ItemPanel itemPanel = this;
        final Graphics graphics2 = graphics;
        // Every layer is painted with zero offsets, since the whole graphics context has already
        // been translated.
        for (int i = 0; i < itemPanel.layers.size(); ++i) {
            final TileLayer tileLayer;
            (tileLayer = (TileLayer) itemPanel.layers.elementAt(i)).paintLayer(graphics2, n3, n4, n5, n6);
        }
        if (itemPanel.getLayer(1) != null) {
            final TileLayer cell2;
            final Vector tiles = (cell2 = itemPanel.getLayer(1)).tiles;
            // Steps the current frame animation of each sprite group in the second layer once per
            // paint.
            for (int j = 0; j < tiles.size(); ++j) {
                final SpriteGroup spriteGroup = (SpriteGroup) tiles.elementAt(j);
                final AnimatedSprite sprite = spriteGroup;
                final SpriteFrame animation;
                if ((animation = (SpriteFrame) spriteGroup.getFrame(sprite.frameIndex)) != null) {
                    animation.update();
                }
            }
        }
        graphics.translate(-n, -n2);
    }

    public final void load(final DataInputStream dataInputStream, final int n) throws IOException {
        super.load(dataInputStream, n);
        final short short1 = dataInputStream.readShort();
        // Cleared before reading so that reloading does not add to the old layers.
        layers.removeAllElements();
        int i = 0;
        while (i < slotCount) {
            final TileLayer tileLayer = new TileLayer(i);
            // The stream holds data only for the first short1 layers; the rest stay empty so there
            // are always slotCount layers.
            if (i < short1) {
                tileLayer.load(dataInputStream, n);
            }
            layers.addElement(tileLayer);
            ++i;
        }
    }
}
