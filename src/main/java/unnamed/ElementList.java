package unnamed;

import java.util.Vector;

/// <summary>
/// A vector of elements
/// </summary>
public final class ElementList
{
	/**
	 * Public and non-final; getElement still guards against it being set to null, returning null
	 * for every index.
	 */
	public Vector elements = new Vector();

	/// <summary>
	/// Retrieves an element at a given position
	/// </summary>
	/// <param name="index">The position</param>
	/// <returns>The element, or null if the position is out of range</returns>
	public final TreeNode getElement(int index)
	{
		if (this.elements == null)
		{
			return null;
		}
		// Only the upper bound is checked; a negative index reaches elementAt and throws.
		if (index < this.elements.size())
		{
			return (TreeNode) this.elements.elementAt(index);
		}
		return null;
	}

	/// <summary>
	/// Appends an element
	/// </summary>
	/// <param name="node">The element to add</param>
	public final void addElement(TreeNode node)
	{
		this.elements.addElement(node);
	}
}
