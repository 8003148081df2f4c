package unnamed;

/**
 * Plain holder for one history record; note starts empty and maxSize starts at 256.
 */
public final class HistoryEntry extends TreeNode {
	public String title;
	public String url;
	public String category;

	public String note = "";//$NON-NLS-1$

	public String tag;
	public long maxSize = 256;
	public long visitTime;
	public boolean pinned = false;
}
