package unnamed;

/**
 * Progress of one achievement; on the wire the struct {0 int, 1 short, 2 int, 3 int, 4 int,
 * 5 bool}, in the progress store the same fields in that order.
 */
public final class ItemRecord
{
    /**
     * Field types follow wire tags 0 to 5 in order; changing one changes both formats.
     */
    public int id;
    public short kind;
    public int doneCount;
    public int y;
    public int count;
    public boolean finished;
}
