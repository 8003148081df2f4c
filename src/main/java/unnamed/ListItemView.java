/*
 * Declares another final TreeNode subtype that adds no members.
 */
package unnamed;

public final class ListItemView extends TreeNode {
}
