package unnamed;

/**
 * Plain holder for a link's url, title and description.
 */
public final class LinkInfo extends TreeNode {
	public String url;

	public String title;

	public String description;
}
