package unnamed;

/// <summary>
/// A placeholder for text
/// </summary>
public final class TextHolder
{
	/**
	 * Starts out null, not empty.
	 */
	public String text;

	/// <summary>
	/// Constructor
	/// </summary>
	public TextHolder()
	{
		this.text = null;
	}
}
