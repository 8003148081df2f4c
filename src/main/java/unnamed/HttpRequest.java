package unnamed;

/// <summary>
/// Represents an HTTP request
/// </summary>
public final class HttpRequest extends TreeNode
{
	public String url;
	/**
	 * Redirects are off and the method is GET unless a caller changes them.
	 */
	public boolean permitRedirect = false;
	public String httpMethod = "GET";
}
