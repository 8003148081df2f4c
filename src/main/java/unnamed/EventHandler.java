/*
 * Abstract base whose subclasses load their state from a DataReader and store it to a DataWriter.
 */
package unnamed;

public abstract class EventHandler
{

    public abstract void readFrom(DataReader reader);

    public abstract void writeTo(DataWriter writer);

    public String toString()
    {
        StringBuffer stringbuffer = new StringBuffer();
        return (new StringBuffer()).append(super.toString()).append(stringbuffer.toString()).toString();
    }
}
