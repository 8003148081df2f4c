package unnamed;

/**
 * The select element; label holds its name and the options are its children.
 */
public final class SelectNode extends NamedNode {

	/** Index of the chosen option, or -1. */
	public int selectedIndex = -1;

	/** Default value of the select. */
	public String value;
}
