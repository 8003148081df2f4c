package unnamed;

/**
 * The input element; format starts empty and maxLength starts at 256.
 */
public final class HistoryEntry extends TreeNode {
	public String name;
	public String defaultValue;
	public String value;

	public String format = "";//$NON-NLS-1$

	public String type;
	public long maxLength = 256;
	public long visitTime;
	public boolean editing = false;
}
