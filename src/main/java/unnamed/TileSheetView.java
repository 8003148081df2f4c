/*
 * Draws one cell of a sprite-sheet image at an offset. setup stores the sheet region, divides its
 * width evenly into frameCount cells in a single row, and selects frame 0 with no transform. paint
 * translates by the offset, clips to the cell, and draws the cell either directly or through
 * drawRegion with the stored transform, then restores the clip and the translation.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileSheetView
{
    /**
     * When this is null, or its image is null, paint draws nothing.
     */
    ImageResource source;
    private int offsetX;
    private int offsetY;
    private int originX;
    private int originY;
    private int cellWidth;
    private int cellHeight;
    private int currentFrame;
    private int frameCount;
    private int columns;
    private int totalWidth;
    private int totalHeight;
    private int frameCursor;
    /**
     * MIDP Sprite transform constant used by paint; 0 means no transform.
     */
    int rotation;

    public final void setOffset(int pOffsetX, int pOffsetY)
    {
        offsetX = pOffsetX;
        offsetY = pOffsetY;
    }


    public final void paint(Graphics g)
    {
        g.translate(offsetX, offsetY);
        Graphics aGraphics = g;
        TileSheetView aTileSheet = this;
        int aFrameIndex = currentFrame;
        Image aDrawableImage;
        // Nothing is drawn for a frame outside 0..frameCount-1, so after setup with 0 frames every
        // frame is rejected.
        if (aTileSheet.source != null && aFrameIndex >= 0 && aFrameIndex < aTileSheet.frameCount
                && (aDrawableImage = aTileSheet.source.getImage()) != null) {
            // Cell position is column = index % columns and row = index / columns. After setup
            // with 4 frames over 64 pixels, frame 2 starts at originX + 32, originY.
            int aFrameX = aTileSheet.originX + aFrameIndex % aTileSheet.columns * aTileSheet.cellWidth;
            int aFrameY = aTileSheet.originY + aFrameIndex / aTileSheet.columns * aTileSheet.cellHeight;
            int aSourceX = aFrameX;
            int aSourceY = aFrameY;
            int aPaintWidth = aTileSheet.cellWidth;
            int aPaintHeight = aTileSheet.cellHeight;
            int transform = aTileSheet.rotation;
            int aImageWidth = aDrawableImage.getWidth();
            int aImageHeight = aDrawableImage.getHeight();
            // map the cell to source coordinates for the current transform
            switch (transform) {
                case 1:
                    aSourceY = aImageHeight - (aFrameY + aTileSheet.cellHeight);
                    break;

                case 2:
                    aSourceX = aImageWidth - (aFrameX + aTileSheet.cellWidth);
                    break;

                case 3:
                    aSourceX = aImageWidth - (aFrameX + aTileSheet.cellWidth);
                    aSourceY = aImageHeight - (aFrameY + aTileSheet.cellHeight);
                    break;

                case 5:
                    // Transforms 5 and 6 turn the cell by a quarter, so its painted width and
                    // height are swapped for the clip.
                    aPaintWidth = aTileSheet.cellHeight;
                    aPaintHeight = aTileSheet.cellWidth;
                    aSourceY = aFrameX;
                    aSourceX = aImageHeight - (aFrameY + aTileSheet.cellHeight);
                    break;

                case 6:
                    aPaintWidth = aTileSheet.cellHeight;
                    aPaintHeight = aTileSheet.cellWidth;
                    aSourceX = aFrameY;
                    aSourceY = aImageWidth - (aFrameX + aTileSheet.cellWidth);
                    break;
            }
            int aPaintTx = -aSourceX;
            int aPaintTy = -aSourceY;
            int aClipX = aGraphics.getClipX();
            int aClipY = aGraphics.getClipY();
            int aClipWidth = aGraphics.getClipWidth();
            int aClipHeight = aGraphics.getClipHeight();
            // drawImage shifts the whole image by the cell's origin with anchor 20 (TOP|LEFT), and
            // the clip keeps only the cell visible.
            if (transform == 0) {
                aGraphics.clipRect(0, 0, aPaintWidth, aPaintHeight);
                aGraphics.drawImage(aDrawableImage, aPaintTx, aPaintTy, 20);
            } else {
                aGraphics.clipRect(0, 0, aPaintWidth, aPaintHeight);
                // drawRegion cuts the untransformed cell and places its transformed result
                // top-left at the translated origin.
                aGraphics.drawRegion(aDrawableImage, aFrameX, aFrameY, aTileSheet.cellWidth, aTileSheet.cellHeight, transform, 0, 0, 20);
            }
            // Restores the caller's clip, so later drawing is not confined to this cell.
            aGraphics.setClip(aClipX, aClipY, aClipWidth, aClipHeight);
        }
        // Undoes the offset translation so the caller's Graphics origin is unchanged.
        g.translate(-offsetX, -offsetY);
    }


    public final void setup(ImageResource pImage,
                            int pOffsetX,
                            int pOffsetY,
                            int pTotalWidth,
                            int pTotalHeight,
                            int pFrameCount,
                            int pColumns)
    {
        source = pImage;
        originX = pOffsetX;
        originY = pOffsetY;
        totalWidth = pTotalWidth;
        totalHeight = pTotalHeight;
        frameCount = pFrameCount;
        // columns equals the frame count, so every frame sits in one row.
        columns = pFrameCount;
        if (frameCount == 0) {
            // With 0 frames, the cell size and the current frame stay as they were.
            return;
        }
        // Integer division: 100 pixels over 3 frames gives 33-pixel cells, and the last pixel is
        // never drawn.
        cellWidth = totalWidth / pFrameCount;
        cellHeight = totalHeight;
        TileSheetView aTileSheet = this;
        int aFrameSequence[] = new int[frameCount];
        for (int i = 0; i < aFrameSequence.length; i++)
            aFrameSequence[i] = i;

        aTileSheet.frameCursor = 0;
        int aFrameEntry = aFrameSequence[0];
        // Each sequence entry packs the frame index in its low 16 bits and the transform in its
        // high bits. Entry 0 is 0, so frame 0 with no transform is selected.
        aTileSheet.currentFrame = aFrameEntry & 0xffff;
        aTileSheet.rotation = aFrameEntry >>> 16;
    }

}
