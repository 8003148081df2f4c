/*
 * Enumerates a bucket array of CacheNode chains, returning each entry's key or its value as
 * returnKeys selects. It scans buckets from the last index down to 0 and follows each chain
 * through next, with index and nextEntry holding the position between calls.
 */
package unnamed;

import java.util.Enumeration;
import java.util.NoSuchElementException;

final class HashtableEnumerator implements Enumeration
{
    private boolean returnKeys;
    private int index;
    private CacheNode[] buckets;
    private CacheNode nextEntry;

    public final boolean hasMoreElements()
    {
        if (nextEntry != null)
        {
            return true;
        }
        // index is lowered before each read, so it starts at buckets.length and ends at -1 once
        // the buckets are used up.
        while (index-- > 0)
        {
            if ((nextEntry = buckets[index]) != null)
            {
                return true;
            }
        }
        return false;
    }

    public final Object nextElement()
    {
        // nextElement also works without a prior hasMoreElements call, and throws once no buckets
        // are left.
        if (nextEntry == null)
        {
            while (index-- > 0 && (nextEntry = buckets[index]) == null);
        }
        if (nextEntry != null)
        {
            CacheNode entry = nextEntry;
            nextEntry = entry.next;
            if (returnKeys)
            {
                return entry.key;
            }
            return entry.value;
        }
        throw new NoSuchElementException("HashtableEnumerator");
    }

    HashtableEnumerator(LruHashtable map, CacheNode[] buckets, boolean returnKeys)
    {
        this.buckets = buckets;
        this.returnKeys = returnKeys;
        this.index = buckets.length;
    }
}
