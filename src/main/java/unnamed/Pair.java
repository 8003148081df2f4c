package unnamed;

/**
 * Holds a key, an optional value and an optional level. An unused value is null and an
 * unused level is -1.
 */
public final class Pair {

	/** Key of the pair. */
	public String key;
	
	/** Value of the pair, or null. */
	public String value;
	
	/** Level of the pair, or -1. */
	public int level = -1;
	
}
