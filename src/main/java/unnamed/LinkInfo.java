package unnamed;

/**
 * The card element: its id, its onenterforward URL and its ontimer URL.
 */
public final class LinkInfo extends TreeNode {
	public String id;

	public String onEnterForwardUrl;

	public String onTimerUrl;
}
