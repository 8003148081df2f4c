package unnamed;

import java.util.Vector;

/**
 * A history entry: a url and its post data, the scroll position, a focus index of -1 until one is
 * assigned, and optional flags.
 */
public final class Resource
{
    public String url = "";
    public byte[] data = null;
    public Cell position = new Cell();
    public int focusIndex = -1;
    public Vector flags = null;
    
    public Resource()
    {
        url = "";
        data = null;
    }
    
    
    public Resource(String url, byte[] data)
    {
        this.url = url;
        this.data = data;
    }
}
