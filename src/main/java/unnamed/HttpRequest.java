package unnamed;

/// <summary>
/// Represents an HTTP request
/// </summary>
public final class HttpRequest extends TreeNode
{
	public String href;
	/**
	 * Sending the referer is off and the method is GET unless a caller changes them.
	 */
	public boolean sendReferer = false;
	public String method = "GET";
}
