package unnamed;

/**
 * The onevent element of a card; its first child is the task run when the event fires.
 */
public final class EventNode extends TreeNode {

	/** Event type, e.g. ontimer or onenterforward. */
	public String type = "";
}
