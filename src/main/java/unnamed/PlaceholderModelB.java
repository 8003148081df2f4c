/*
 * A final TreeNode subclass that adds no members of its own.
 */
package unnamed;

public final class PlaceholderModelB extends TreeNode {
}
