/*
 * Holds public fields with no logic of its own; callers set and read them directly.
 */
package unnamed;

public final class ConnectionParams 
{
	public String tag;
	public int roomId;
	public String label;
	public String prefix, suffix;
	public int flags;
}
