/*
 * Base node of a parent/child tree. addChild points the child back at this node and appends it to
 * a Vector, and getChild returns null for out-of-range indices instead of throwing. setHandler and
 * addChild reject null with NullPointerException. New nodes start with kind 1, not visible, and no
 * handler.
 */
package unnamed;

import java.util.Vector;

public class TreeNode
{
    public TreeNode parent;
    /**
     * Holds TreeNode elements in insertion order; getChild casts what it reads.
     */
    public Vector children;
    public Listener handler;
    public int kind;
    public boolean visible;

    public TreeNode()
    {
        parent = null;
        children = new Vector();
        handler = null;
        kind = 1;
        visible = false;
    }


    public final void setHandler(Listener pHandler)
    {
        if (pHandler == null)
            throw new NullPointerException();
        else
            handler = pHandler;
    }


    public final Listener getHandler()
    {
        return handler;
    }


    public final TreeNode getParent()
    {
        return parent;
    }


    public final void addChild(TreeNode pChild)
    {
        if (pChild == null) {
            throw new NullPointerException();
        } else {
            // Only the child's parent field changes. The child is not removed from an earlier
            // parent's list, and adding the same node twice lists it twice.
            pChild.parent = this;
            children.addElement(pChild);
            return;
        }
    }


    public final int childCount()
    {
        return children.size();
    }


    public final TreeNode getChild(int pIndex)
    {
        // With 3 children, getChild(3) and getChild(-1) both return null.
        if (pIndex < 0 || pIndex >= children.size())
            return null;
        else
            return (TreeNode)children.elementAt(pIndex);
    }


    /**
     * Zero is allowed; only negative kinds are rejected.
     */
    public final void setKind(int pKind)
    {
        if (pKind < 0)
            throw new IllegalArgumentException();
        else
            kind = pKind;
    }


    public final int getKind()
    {
        return kind;
    }
}
