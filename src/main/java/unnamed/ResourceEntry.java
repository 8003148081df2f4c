package unnamed;

/**
 * A TreeNode with name and value fields, neither set here.
 */
public final class ResourceEntry extends TreeNode {
    public String name;
    public String value;
}
