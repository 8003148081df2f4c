/*
 * TreeNode subtype that adds only a public text field, null until set.
 */
package unnamed;

public final class TextItem2 extends TreeNode
{

	public String text;

}
