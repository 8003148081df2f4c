/*
 * Widget that draws one cell of a grid cut from a rectangle of an image. configure splits the
 * rectangle into cols by rows equal cells, which set the widget size, and a frame number picks a
 * cell left to right, top to bottom. setFrame's upper bits pick a MIDP Sprite transform for
 * painting, and transforms 4 to 7 swap the reported width and height. nextFrame steps through
 * frameIndices, which configure resets to every cell in order.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileSprite extends Widget
{

    private int originX;
    private int originY;
    private int regionWidth;
    private int regionHeight;
    public int currentFrame;
    public int frameIndex;
    public int frameCount;
    private int columns;
    private int flipMode;
    public Image image;
    public int frameIndices[];

    public TileSprite()
    {
        super.setSize(0, 0);
    }

    /**
     * One column and one row, so the whole image is a single frame.
     */
    public TileSprite(Image img)
    {
        setImage(img, 1);
    }

    public final void setRegion(Image img, int x, int y, int w, int h, int cols)
    {
        configure(img, x, y, w, h, cols, 1);
    }

    public final void setImageFrames(Image img, int columnHint, int rows)
    {
        configure(img, 0, 0, img == null ? 0 : img.getWidth(), img == null ? 0 : img.getHeight(), 3, rows);
    }

    /**
     * A 96 by 32 region with 3 columns and 1 row gives three 32 by 32 frames. When cols times rows
     * is 0, nothing else changes and no division happens. Otherwise the sequence resets to every
     * cell in order, showing frame 0 with no transform.
     */
    public final void configure(Image img, int x, int y, int w, int h, int cols, int rows)
    {
        image = img;
        originX = x;
        originY = y;
        regionWidth = w;
        regionHeight = h;
        frameCount = cols * rows;
        columns = cols;
        if(frameCount != 0)
        {
            width = regionWidth / cols;
            height = regionHeight / rows;
            setFrameIndices(null);
        }
    }

    public final void setImage(Image img, int cols)
    {
        // Re-cutting is skipped when image and columns are unchanged, so the current frame and
        // transform survive a repeated call.
        if(img != image || columns != cols)
            setRegion(img, 0, 0, img == null ? 0 : img.getWidth(), img == null ? 0 : img.getHeight(), cols);
    }

    // low 16 bits select the frame, the bits above select the transform
    public final void setFrame(int value)
    {
        // For 0x20001 the frame is 1 and the transform 2.
        currentFrame = value & 0xffff;
        flipMode = value >>> 16;
    }

    /**
     * Wraps to index 0 after the last entry; with no sequence it returns the current frame
     * unchanged.
     */
    public final int nextFrame()
    {
        int indices[] = frameIndices;
        if(indices != null)
        {
            if(frameIndex + 1 < indices.length)
                frameIndex++;
            else
                frameIndex = 0;
            setFrame(indices[frameIndex]);
        }
        return currentFrame;
    }

    /**
     * A null argument builds the sequence 0 to frameCount - 1; either way playback starts at index
     * 0 and applies that entry, including its transform bits.
     */
    public final void setFrameIndices(int indices[])
    {
        if(indices == null)
        {
            indices = new int[frameCount];
            for(int i = 0; i < indices.length; i++)
                indices[i] = i;

        }
        frameIndex = 0;
        frameIndices = indices;
        setFrame(indices[frameIndex]);
    }

    /**
     * For transforms 4 to 7 the given width and height are stored swapped, and getWidth and
     * getHeight swap them back.
     */
    public final void setSize(int w, int h)
    {
        switch(flipMode)
        {
        case 4:
        case 5:
        case 6:
        case 7:
            width = h;
            height = w;
            return;
        }
        width = w;
        height = h;
    }

    public final int getWidth()
    {
        switch(flipMode)
        {
        case 4:
        case 5:
        case 6:
        case 7:
            return height;
        }
        return width;
    }

    public final int getHeight()
    {
        switch(flipMode)
        {
        case 4:
        case 5:
        case 6:
        case 7:
            return width;
        }
        return height;
    }

    public final int getFrameIndex()
    {
        return frameIndex;
    }

    public final void paintBody(Graphics g)
    {
        super.paintBody(g);
        int frame = currentFrame;
        Image img = image;
        if(img == null || frame < 0 || frame >= frameCount)
            return;
        // Out-of-range frames draw nothing above; here frame 4 with 3 columns and 32-pixel cells
        // starts at originX + 32 and originY + height.
        int srcX = originX + (frame % columns) * width;
        int srcY = originY + (frame / columns) * height;
        int drawX = srcX;
        int drawY = srcY;
        int drawWidth = width;
        int drawHeight = height;
        int transform = flipMode;
        int imageWidth = img.getWidth();
        int imageHeight = img.getHeight();
        switch(transform)
        {
        case 0:
        default:
            break;

        case 1:
            drawY = imageHeight - (srcY + height);
            break;

        case 2:
            drawX = imageWidth - (srcX + width);
            break;

        case 3:
            drawX = imageWidth - (srcX + width);
            drawY = imageHeight - (srcY + height);
            break;

        // Transforms 4 to 7 swap the frame's width and height, as in setSize, getWidth and
        // getHeight.
        case 4:
        case 7:
            drawWidth = height;
            drawHeight = width;
            break;

        case 5:
            drawWidth = height;
            drawHeight = width;
            drawY = srcX;
            drawX = imageHeight - (srcY + height);
            break;

        case 6:
            drawWidth = height;
            drawHeight = width;
            drawX = srcY;
            drawY = imageWidth - (srcX + width);
            break;
        }
        int offsetX = -drawX;
        int offsetY = -drawY;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        // Transform 0 draws the whole image shifted so the cell lands at 0,0, with the clip
        // limiting output to the cell; anchor 20 is TOP | LEFT.
        if(transform == 0)
        {
            g.clipRect(0, 0, drawWidth, drawHeight);
            g.drawImage(img, offsetX, offsetY, 20);
        } else
        {
            g.clipRect(0, 0, drawWidth, drawHeight);
            // Other transforms draw only the cell through drawRegion, whose transform argument
            // follows Sprite's constants, so 2 mirrors horizontally and 5 rotates 90 degrees.
            g.drawRegion(img, srcX, srcY, width, height, transform, 0, 0, 20);
        }
        // clipRect only narrows the clip, so the saved clip is restored for whatever paints next.
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
