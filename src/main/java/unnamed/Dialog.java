/*
 * Declares no members; everything it has comes from TreeNode.
 */
package unnamed;

public final class Dialog extends TreeNode {
}
