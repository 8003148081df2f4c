/*
 * Paints a framed panel, built from a 3 by 3 grid of frames, with optional horizontal separator
 * bars. The frame sheet is either the image given to the constructor or a shared default loaded
 * once from the local pack; the same pack supplies a three-frame bar used for separators.
 * paintBody tiles the centre and the edges, places the four corners, then draws bars at the
 * spacing set by setSeparators.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageSprite extends Widget {
    /**
     * Shared by all instances. The first constructor call fills these, and later instances reuse
     * them.
     */
    private static TileSprite defaultFrame;
    private static TileSprite defaultBar;
    private TileSprite frame;
    private int startY;
    private int step;
    public boolean showAll = false;
    private static int instanceCount = 1;

    public ImageSprite() {
        this(null);
    }

    public ImageSprite(Image source) {
        this.selectable = false;
        if (source != null) {
            this.frame = new TileSprite();
            this.frame.setImageFrames(source, 3, 3);
        }

        ++instanceCount;
        if (defaultFrame == null) {
            defaultFrame = new TileSprite();
            defaultBar = new TileSprite();
            Image[] images = DataReader.loadImages(new int[]{2, 3}, "/local.pak");
            defaultFrame.setImageFrames(images[0], 3, 3);
            defaultBar.setImageFrames(images[1], 3, 1);
        }

    }

    public final void setSeparators(int startY, int step) {
        this.startY = startY;
        this.step = step;
    }

    /**
     * Frames are numbered row by row in the 3 by 3 sheet: 4 is the centre, 1 and 7 are the top and
     * bottom edges, 3 and 5 are the sides, and 0, 2, 6 and 8 are the corners. The edge tiles leave
     * one tile width or height free at each end for the corners.
     */
    public final void paintBody(Graphics g) {
        TileSprite tile;
        if ((tile = this.frame) == null) {
            tile = defaultFrame;
        }

        if (tile == null) {
            return;
        }

        tile.setFrame(4);
        UiHelper.drawTiled(g, tile, tile.width, tile.height, this.width - 2 * tile.width, this.height - 2 * tile.height);
        tile.setFrame(1);
        UiHelper.drawTiled(g, tile, tile.width, 0, this.width - 2 * tile.width, tile.height);
        tile.setFrame(7);
        UiHelper.drawTiled(g, tile, tile.width, this.height - tile.height, this.width - 2 * tile.width, tile.height);
        tile.setFrame(3);
        UiHelper.drawTiled(g, tile, 0, tile.height, tile.width, this.height - 2 * tile.height);
        tile.setFrame(5);
        UiHelper.drawTiled(g, tile, this.width - tile.width, tile.height, tile.width, this.height - 2 * tile.height);
        tile.setFrame(0);
        tile.setPosition(0, 0);
        tile.paint(g);
        tile.setFrame(2);
        tile.setPosition(this.width - tile.width, 0);
        tile.paint(g);
        tile.setFrame(6);
        tile.setPosition(0, this.height - tile.height);
        tile.paint(g);
        tile.setFrame(8);
        tile.setPosition(this.width - tile.width, this.height - tile.height);
        tile.paint(g);
        // A step of 0 or less turns separators off. Bars start at startY and repeat every step,
        // and any bar within one step of the bottom, other than the first, is skipped unless
        // showAll is set. For example, height 100, startY 20 and step 30 draw bars at 20 and 50
        // but not at 80.
        if (this.step > 0) {
            for(int y = this.startY; y < this.height; y += this.step) {
                if (y == this.startY || y < this.height - this.step || this.showAll) {
                    // For example, width 176 gives barWidth 150, so the end caps sit at x 13 and
                    // at 163 minus the cap width, with middle tiles in between.
                    int barWidth = this.width - 26;
                    // Separator bar: tiled middle, then left and right caps, inset by 13 pixels
                    if (defaultBar != null) {
                        for(int x = defaultBar.width; x < barWidth - defaultBar.width; x += defaultBar.width) {
                            defaultBar.setFrame(1);
                            defaultBar.setPosition(x + 13, y);
                            defaultBar.paint(g);
                        }
                        defaultBar.setFrame(0);
                        defaultBar.setPosition(13, y);
                        defaultBar.paint(g);
                        defaultBar.setFrame(2);
                        defaultBar.setPosition(barWidth + 13 - defaultBar.width, y);
                        defaultBar.paint(g);
                    }
                }
            }
        }

    }
}
