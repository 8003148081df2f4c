package unnamed;

public abstract class EventHandler
{

    /**
     * Subclasses implement one overload for each target they process.
     */
    public abstract void handle(DataReader store);

    public abstract void handle(DataWriter writer);

    public String toString()
    {
        StringBuffer stringbuffer = new StringBuffer();
        return (new StringBuffer()).append(super.toString()).append(stringbuffer.toString()).toString();
    }
}
