/*
 * Loads a layer from a stream and paints it, either as a grid of cells that each hold a tile index
 * or as a list of sprites placed at free positions. load reads a mode flag, then a tile table
 * whose source depends on the layer type, the cell size and grid size, and finally either the cell
 * bytes or the sprite placements. paintLayer draws whichever form load filled, shifted by the view
 * position passed in. Before load the grid is empty, so paintLayer draws nothing.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TileLayer extends AnimatedSprite
{
    /**
     * Tile table filled by load; grid cells and sprite placements index into it.
     */
    Vector tiles = new Vector();
    /**
     * Filled only for type 0: the top 4 bits of each tile's packed short, one entry per tile.
     */
    private int[] frameIndexes;
    /**
     * Picks where load takes its tiles from, and how paintLayer draws. Type 2 grids are not drawn
     * at all, and type 1 grids shift by half a cell and draw one extra row and column.
     */
    private int layerType;
    private boolean isGrid = true;
    private int cellWidth;
    private int cellHeight;
    private int columns;
    private int rows;
    /**
     * Indexed [row][column]; a cell holding -1, or an index at or beyond the tile count, draws
     * nothing.
     */
    private byte[][] cells = new byte[0][0];
    /**
     * Copies of tiles at absolute positions, used when isGrid is false.
     */
    private Vector cellSprites = new Vector();
    
    public TileLayer(int type)
    {
        layerType = type;
    }
    
    public final void paintLayer(Graphics g, int x, int y, int w, int h)
    {
        if (isGrid)
        {
            byte[][] cells;
            if ((cells = this.cells) == null || cells.length == 0 
                || cells[0] == null || layerType == 2)
                return;
            
            
            // The caller's clip is saved here and put back after drawing. clipRect intersects it
            // with the w by h area at the origin.
            int x0 = g.getClipX();
            int y0 = g.getClipY();
            int width = g.getClipWidth();
            int height = g.getClipHeight();
            g.clipRect(0, 0, w, h);

            // Example: cellWidth 16, x 20 and w 100 give c0 1 and c1 (135 / 16) - 1 = 7, so
            // columns 1 to 7 are drawn, covering pixels 16 to 127.
            int c0 = x / cellWidth;
            int r0 = y / cellHeight;
            int c1 = (x + w + cellWidth - 1) / cellWidth - c0;
            int r1 = (y + h + cellHeight - 1) / cellHeight - r0;
            int xOffset = 0;
            int yOffset = 0;

            if (layerType == 1)
            {
                c1++;
                r1++;
                xOffset = cellWidth / 2;
                yOffset = cellHeight / 2;
            }

            int cMax = c0 + c1;
            int rMax = r0 + r1;
            int size = tiles.size();
            for (int r = r0; r < rMax; r++) // rows
            {
                for (int c = c0; c < cMax; c++) // columns
                {
                    // cells is indexed [row][column]; the bounds checks skip any index that
                    // falls outside the array.
                    if (r < 0 || r >= cells.length 
                        || c < 0 || c >= cells[r].length)
                        continue;
                    
                    if (cells[r][c] == -1)
                        continue;
                    
                    int cellNumber;
                    // The mask reads the byte as 0 to 255, so any index up to 255 can be used.
                    if ((cellNumber = cells[r][c] & 0xff) >= size)
                        continue;

                    AnimatedSprite tile;
                    (tile = (AnimatedSprite)tiles.elementAt(cellNumber))
                        .setPosition(c * cellWidth - x + xOffset, r * cellHeight - y + yOffset);
                    // Each tile object is moved before it paints, so a tile used in many cells
                    // ends up at the last cell drawn.
                    tile.paint(g);
                }
            }
            g.setClip(x0, y0, width, height);
        }
        else
        {
            for (int i = 0; i < cellSprites.size(); i++)
            {
                AnimatedSprite sprite;
                (sprite = (AnimatedSprite)cellSprites.elementAt(i)).paintAt(g, 
                    sprite.getX() - x, sprite.getY() - y);
            }
        }
    }
    
    public final void load(DataInputStream dis, int version) throws IOException
    {
        short count;
        // Grid mode is chosen when the top bit of the first byte is clear; the remaining bits are
        // read and dropped.
        isGrid = dis.readByte() >>> 7 == 0;
        count = dis.readShort();
        tiles.removeAllElements();
        
        if (layerType == 0)
            frameIndexes = new int[count];
        
        ResourceTable table = ResourceTable.getCurrent();
        
        for (int i = 0; i < count; i++) // load sprites
        {
            Object obj = null;
            switch (layerType)
            {
            case 0:
                short packed;
                // Example: packed 0x3005 gives tile index 5 and frame index 3. The 0xffff mask
                // keeps the shift unsigned for negative shorts.
                int index = (packed = dis.readShort()) & 0xfff;
                int frameIndex = (packed & 0xffff) >>> 12;
                obj = table.getEntry(1, index);
                if (frameIndexes != null)
                    frameIndexes[i] = frameIndex;
                break;
            case 1:
            case 3:
                obj = table.getEntry(4, dis.readShort());
                break;
            case 2:
                obj = ResourceTable.readArray(dis, -1, 3);
                break;
            }
            // Types outside 0 to 3 add null, so tile indexes still line up with the count.
            tiles.addElement(obj);
        }
        cellWidth = dis.readShort(); // cell width (pixels)
        cellHeight = dis.readShort(); // cell height (pixels)
        columns = dis.readShort();
        rows = dis.readShort();
        if (isGrid)
        {
            cells = new byte[rows][columns];
            // The stream stores cells column by column. At end of stream read returns -1, which
            // becomes a -1 cell that paintLayer skips.
            for (int x = 0; x < columns; x++)
                for (int y = 0; y < rows; y++)
                    cells[y][x] = (byte)dis.read();
        }
        else
        {
            cellSprites.removeAllElements();
            int length = dis.readUnsignedShort();
            for (int i = 0; i < length; i++)
            {
                AnimatedSprite tile;
                int spriteIndex = dis.read();
                int x = dis.readUnsignedShort();
                int y = dis.readUnsignedShort();
                // Its position is already read, so a skipped entry keeps the stream aligned.
                if (spriteIndex == 0xff || spriteIndex >= count)
                    continue;
                tile = (AnimatedSprite)tiles.elementAt(spriteIndex & 0xff);
                
                // Type 0 places MapTileView copies and every other type places SpriteGroup copies.
                // Each copy gets its own position, while the shared tile stays unmoved.
                AnimatedSprite sprite = layerType == 0 ? 
                    new MapTileView() 
                    : new SpriteGroup();
                
                sprite.copyFrom(tile);
                sprite.setPosition(x, y);
                cellSprites.addElement(sprite);
            }
        }
    }
    
}
