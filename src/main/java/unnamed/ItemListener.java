/*
 * Callback interface of three methods, each receiving a single int argument.
 */
package unnamed;

public interface ItemListener
{

    public abstract void onLoad(int i);

    public abstract void onEvent(int i);

    public abstract void onTimer(int i);
}
