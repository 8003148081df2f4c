/*
 * A TreeNode that adds only one public, mutable text field.
 */
package unnamed;

public final class NamedItem extends TreeNode {
    public String text;
}
