package unnamed;

/**
 * One option of a select; its text is in its children.
 */
public final class OptionNode extends TreeNode {

	/** Value sent when this option is chosen. */
	public String value;
}
