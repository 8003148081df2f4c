package unnamed;

import java.util.Vector;

/**
 * A named block of bytes with attributes, an index of -1 until one is assigned, and optional
 * children.
 */
public final class Resource
{
    public String name = "";
    public byte[] data = null;
    public Cell attributes = new Cell();
    public int index = -1;
    public Vector children = null;
    
    public Resource()
    {
        name = "";
        data = null;
    }
    
    
    public Resource(String name, byte[] data)
    {
        this.name = name;
        this.data = data;
    }
}
