/*
 * Keeps two keyed stores, one from CacheKey to CachedResource and one from String names to
 * HtmlEntityCodec, each sized from a constructor capacity. Puts check their key and then store
 * only when that side's capacity is positive, while gets read the table directly. Both capacities
 * are static fields that every constructor call overwrites, so all instances follow the latest
 * construction.
 */
package unnamed;

public final class DualCache {
	private static int defaultCapacityA = 64;
	private static int defaultCapacityB = 128;
	private static int objectCapacity = 0;
	private static int stringCapacity = 0;
	private LruHashtable objectCache = null;
	private LruHashtable stringCache = null;

	public DualCache(int objects, int strings) {
		objectCapacity = objects > 0 ? objects : 0;
		stringCapacity = strings > 0 ? strings : 0;
		if (objectCapacity > 0) {
			// The table gets twice the capacity plus one, e.g. 64 gives 129; a non-positive
			// capacity still builds a table of 1, so the fields are never null.
			this.objectCache = new LruHashtable((objectCapacity << 1) + 1);
		} else {
			this.objectCache = new LruHashtable(1);
		}

		if (stringCapacity > 0) {
			this.stringCache = new LruHashtable((stringCapacity << 1) + 1);
		} else {
			this.stringCache = new LruHashtable(1);
		}

	}

	public final void clear() {
		this.objectCache.clear();
		this.stringCache.clear();
	}

	/**
	 * Stores the value; it returns the put result, or null when caching is disabled.
	 * Empty keys or a null value throw IllegalArgumentException.
	 */
	public final CachedResource putObject(CacheKey key, CachedResource value) {
		if (key != null && key.name != null && key.name.length() > 0 && value != null) {
			try {
				if (objectCapacity <= 0) {
					return null;
				} else {
					return (CachedResource) this.objectCache.put(key, value);
				}
			} catch (NullPointerException e) {
				e.printStackTrace();
				return null;
			}
		} else {
			throw new IllegalArgumentException();
		}
	}

	public final HtmlEntityCodec putNamed(String name, HtmlEntityCodec value) {
		// Unlike putObject, value is not checked here; the enable test reads the static
		// stringCapacity.
		if (name != null && name.length() != 0) {
			try {
				if (stringCapacity <= 0) {
					return null;
				} else {
					return (HtmlEntityCodec) this.stringCache.put(name, value);
				}
			} catch (NullPointerException e) {
				e.printStackTrace();
				return null;
			}
		} else {
			throw new IllegalArgumentException();
		}
	}

	public final CachedResource getObject(CacheKey key) {
		return (CachedResource) this.objectCache.get(key);
	}

	public final HtmlEntityCodec getNamed(String name) {
		return (HtmlEntityCodec) this.stringCache.get(name);
	}
}
