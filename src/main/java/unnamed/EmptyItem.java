/*
 * A TreeNode subclass that adds no fields or behaviour of its own.
 */
package unnamed;

public final class EmptyItem extends TreeNode {

}
