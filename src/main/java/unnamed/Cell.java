/*
 * Mutable grid position holding a column and a row as shorts.
 */
package unnamed;

public final class Cell
{
    public short col;
    public short row;

    public Cell()
    {
    }


    public Cell(short col, short row)
    {
        this.col = col;
        this.row = row;
    }
}
