package unnamed;

/**
 * Holds a key, an optional value and an optional record id. An unused value is null and an
 * unused record id is -1.
 */
public final class Pair {

	/** Key of the pair. */
	public String key;
	
	/** Value of the pair, or null. */
	public String value;
	
	/** Record id of the pair, or -1. */
	public int recordId = -1;
	
}
