package unnamed;

/**
 * A TreeNode with name and url fields, neither set here.
 */
public final class ResourceEntry extends TreeNode {
    public String name;
    public String url;
}
