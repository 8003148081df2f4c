package unnamed;

/**
 * Tree node holding a text section.
 */
public final class TextNode extends TreeNode {

	/** Plain text string. */
	public String text;
	
}
