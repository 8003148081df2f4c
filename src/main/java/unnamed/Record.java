/*
 * A plain mutable holder of seven public fields, with no behaviour.
 */
package unnamed;

public final class Record {
    public int taskId;
    public short flags;
    public short kind;
    public int doneCount;
    public int offset;
    public int count;
    public boolean finished;
}
