package unnamed;

public interface ItemListener
{

    /**
     * Each receives the index of the item concerned.
     */
    public abstract void onDismiss(int i);

    public abstract void onScroll(int i);

    public abstract void onSelect(int i);
}
