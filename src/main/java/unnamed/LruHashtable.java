package unnamed;

import java.util.Enumeration;

/**
 * A limited size hashtable that stores entries containing an integer ID, object key, and
 * object value. The ID is the hash code of the key. Like the standard Hashtable, this class
 * associates a value with each key.
 * <p>
 * Unlike the standard Hashtable, this table does not allow <code>null</code> values, and it
 * maintains a limited entry count. When the maximum count is reached, entries whose last
 * use is older than a cutoff are dropped so that new entries can be added.
 * <p>
 * All public methods are synchronized.
 */
public final class LruHashtable {

	/*- State Memory ------------------------------------------------------------------ */

	/**
	 * Hash table data. Each entry is a linked list of entry objects linked to its first
	 * entry by the next field in the entry object.
	 */
	private transient CacheNode[] table;

	/** The current number of entries in the hashtable. */
	private transient int count;

	/*- Caching Memory ---------------------------------------------------------------- */
	
	/** Number of times the values in the hashtable are accessed (used as clock). */
	private transient int accessCounter = 0;
	
	/** Lowest reference count of the entries still counted after the last purge. */
	private transient int minAccess = 0;

	/** Reference count at or below which entries stop being counted during a purge. */
	private transient int cutoff = 0;
	
	/*- Constraint Memory ------------------------------------------------------------- */
	
	/** Maximum size of the limited-size hashtable (constraints size using count). */
	private int maxCount;

	/*- Constructors ------------------------------------------------------------------ */

	/**
	 * Constructs a new, empty hashtable with the specified initial capacity. The maximum
	 * number of entries is 75% of the initial capacity.
	 * 
	 * @param initialCapacity The initial capacity of the hashtable.
	 */
	public LruHashtable(int initialCapacity) {
		// A zero capacity becomes one bucket so the modulo in get and put never divides by zero.
		if (initialCapacity < 0) {
		    throw new IllegalArgumentException();
		}
		if (initialCapacity == 0) {
		    initialCapacity = 1;
		}
		table = new CacheNode[initialCapacity];
		// With 11 buckets the limit is 8 entries; with 1 bucket the limit is 0, so every put on a
		// new key is dropped.
		maxCount = (initialCapacity * 75 / 100);
	}

	/**
	 * Constructs a new hashtable with a default capacity and load factor, which is
	 * <code>11</code> and <code>75</code> percent respectively.
	 */
	public LruHashtable() {
	    this(11);
	}

	/**
	 * Returns an enumeration of the keys contained in the hashtable.
	 *
	 * @return an enumeration of the keys in this hashtable.
	 */
	private synchronized Enumeration keyEnumeration() {
	    return new HashtableEnumerator(this, table, true);
	}

	/**
	 * Returns an enumeration of the values in the hashtable.
	 *
	 * @return an enumeration of the values in this hashtable.
	 */
	private synchronized Enumeration valueEnumeration() {
	    return new HashtableEnumerator(this, table, false);
	}

	/**
	 * Returns the value in the hashtable to which the specified key is mapped.
	 *
	 * @return the object to which the key is mapped or <code>null</code> if the key is
	 * not found.
	 *
	 * @throws NullPointerException If the key is <code>null</code>.
	 * @see put
	 */
	public final synchronized Object get(Object key) {
		// look up key id and bucket
	    CacheNode entries[] = table;
	    CacheNode entry;
	    // A null key throws NullPointerException here.
	    int idfromkey = key.hashCode();
	    // Masking off the sign bit keeps the index non-negative for negative hash codes.
	    int index = (idfromkey & 0x7FFFFFFF) % entries.length;

		// search for the key in the bucket
	    for (entry = entries[index]; entry != null; entry = entry.next) {
		    // if found, return the value of the node
	        if ((entry.id == idfromkey) && entry.key.equals(key)) {
                // Each hit stamps the entry with the next clock value, so larger refCount means
                // more recently used.
                entry.refCount = ++accessCounter;
				return entry.value;
	        }
	    }

		// otherwise, key was not found so return null
	    return null;
	}

	/**
	 * Stops counting the entries of a bucket whose reference count is at or below the
	 * cutoff and records the lowest reference count of the others. The caller unlinks
	 * the first entry when it is purged; the others are unlinked here.
	 * 
	 * @param entry First entry of the bucket chain to check.
	 */
	private synchronized void purgeEntry(CacheNode entry) {
		// check the rest of the chain first
	    if (entry.next != null) {
		    // Recursion depth grows with the chain length of one bucket.
		    purgeEntry(entry.next);
		    if (entry.next.refCount <= cutoff) entry.next = entry.next.next;
	    }
	    if (entry.refCount <= cutoff) count--;
	    else if (minAccess > entry.refCount) minAccess = entry.refCount;
	}

	/**
	 * Shrink the hashtable after it has filled and a new entry is required to
	 * be added before the program continues. 
	 * 
	 * @return Indicator of whether it was possible to make room in the hashtable.
	 */
	private synchronized boolean shrink() {
		// a table with fewer than two buckets can't be purged
		CacheNode entries[];
		// A table with fewer than two buckets reports failure, so put on a new key is dropped when
		// full.
		if ((entries = table).length < 2) return false;

		// the cutoff is halfway between the lowest remaining reference count and the
		// current access counter
		int index;
		// Example: minAccess 10 and accessCounter 50 give cutoff 30, dropping every entry last
		// used at or before tick 30.
		cutoff = (accessCounter + minAccess) / 2;
		// minAccess starts at the current clock so purgeEntry can lower it to the oldest surviving
		// stamp.
		minAccess = accessCounter;
		index = entries.length;
		while (--index >= 0) {
		    if (entries[index] != null) {
		        purgeEntry(entries[index]);
		        if (entries[index].refCount <= cutoff) entries[index] = entries[index].next;
		    }
		}
		return true;
	}
	
	/**
	 * Maps the specified key to the specified value in this hashtable. The key cannot
	 * be <code>null</code>. If there is insufficient space in the hashtable, either
	 * room is made by purging little used values or the put operation is ignored.
	 * 
	 * @param key Key to map.
	 * @param newval Value to map to the key.
	 * @return The previous value of the specified key in this hashtable, or
	 * <code>null</code> if it did not have one.
	 * 
	 * @throws NullPointerException If the key or value is <code>null</code>.
	 */
	public final synchronized Object put(Object key, Object newval) {
		// a new value must be defined
	    if (newval == null) {
	        // Values may not be null because get uses null to mean the key is absent.
	        throw new NullPointerException();
	    }

		// determine the bucket and hashcode for the key
	    CacheNode entries[] = table;
	    CacheNode entry;
	    int idfromkey = key.hashCode();
	    int index = (idfromkey & 0x7FFFFFFF) % entries.length;

		// if key exists, replace its value and return the previous value
	    for (entry = entries[index]; entry != null; entry = entry.next) {
	        if ((entry.id == idfromkey) && entry.key.equals(key)) {
	            Object oldval = entry.value;
	            entry.value = newval;
                entry.refCount = ++accessCounter;
	            // size counts replacements of an existing key's value.
	            entry.size++;
	            return oldval;
	        }
	    }

		// add the key as a new entry to the hashtable if there is room
	    if (count >= maxCount) {
	    	// shrinking was unsuccessful so quit
	        if (!shrink()) return null;
	        // successful shrinks allow recursions
	        else return put(key, newval);
	    }

		// create and save the new entry (use next field to save previous first element)
	    entry = new CacheNode();
	    entry.id = idfromkey;
	    entry.key = key;
	    entry.value = newval;
        entry.refCount = ++accessCounter;
	    // The new entry goes to the head of the bucket chain, ahead of older entries.
	    entry.next = entries[index];
	    entries[index] = entry;
	    count++;
	    return null;
	}

	/**
	 * Clears the hashtable so that it contains no keys.
	 */
	public final synchronized void clear() {
	    CacheNode tab[] = table;

		// set each index to a null entry
	    for (int index = tab.length; --index >= 0;) {
		    tab[index] = null;
	    }
	    count = 0;
		// Resetting the clock is needed with the table emptied, or old cutoff values would compare
		// against restarted stamps.
		accessCounter = 0;
		minAccess = 0;
	}

	/**
	 * Returns a rather long string representation of this hashtable.
	 */
	public final synchronized String toString() {
	    int max = count - 1;
	    StringBuffer buf = new StringBuffer();
	    Enumeration keys = keyEnumeration();
	    Enumeration values = valueEnumeration();

	    buf.append("{");
	    for (int i = 0; i <= max; i++) {
	        String nextkey = (keys.nextElement()).toString();
	        String nextval = (values.nextElement()).toString();
	        buf.append(nextkey + "=" + nextval);
	        if (i < max) buf.append(", ");
    	}
	    buf.append("}");
 	    return buf.toString();
	}

}
