package unnamed;

/**
 * Tree node holding a link target and label.
 */
public final class LinkNode extends TreeNode {

	/** Link target. */
	public String href;

	/** Text label of the link. */
	public String label;

	/** Index of the link, or -1. */
	public int index = -1;

	/** Depth of the node, initially 0. */
	public int depth = 0;
	
}
