/*
 * Declares a final subclass of TreeNode that adds no members.
 */
package unnamed;

public final class EmptyBase extends TreeNode 
{ 
}
