package unnamed;

/**
 * Plain data holder with public fields and no behaviour.
 */
public final class Record {
    public int startTime;
    public short flags;
    public short kind;
    public int length;
    public int offset;
    public int count;
    public boolean enabled;
}
