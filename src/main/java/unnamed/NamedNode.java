/*
 * Tree node with an optional label and extras list, plus a grid cell allocated at construction.
 */
package unnamed;

import java.util.Vector;

public class NamedNode extends TreeNode
{
    public String label;
    public Vector extras;
    public Cell cell;

    public NamedNode()
    {
        label = null;
        extras = null;
        cell = new Cell();
    }
}
