package unnamed;

public final class DualCache {
	private static int defaultCapacityA = 64;
	private static int defaultCapacityB = 128;
	/**
	 * Capacities are static, so the latest constructed instance decides whether every instance
	 * accepts puts.
	 */
	private static int capacityA = 0;
	private static int capacityB = 0;
	private LruHashtable objectCache = null;
	private LruHashtable stringCache = null;

	public DualCache(int objectCapacity, int stringCapacity) {
		capacityA = objectCapacity > 0 ? objectCapacity : 0;
		capacityB = stringCapacity > 0 ? stringCapacity : 0;
		if (capacityA > 0) {
			// Table sized to twice the capacity plus one, e.g. 64 gives 129; a zero capacity still
			// gets a one-slot table so get never hits null.
			this.objectCache = new LruHashtable((capacityA << 1) + 1);
		} else {
			this.objectCache = new LruHashtable(1);
		}

		if (capacityB > 0) {
			this.stringCache = new LruHashtable((capacityB << 1) + 1);
		} else {
			this.stringCache = new LruHashtable(1);
		}

	}

	public final void clear() {
		this.objectCache.clear();
		this.stringCache.clear();
	}

	/**
	 * Despite the name this stores; it returns the put result, or null when caching is disabled.
	 * Empty keys or a null value throw IllegalArgumentException.
	 */
	public final CachedResource lookupObject(CacheKey key, CachedResource value) {
		if (key != null && key.name != null && key.name.length() > 0 && value != null) {
			try {
				if (capacityA <= 0) {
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

	/**
	 * Stores under the name; a null value is passed through to put, and an empty name throws
	 * IllegalArgumentException.
	 */
	public final HtmlEntityCodec lookupNamed(String name, HtmlEntityCodec value) {
		if (name != null && name.length() != 0) {
			try {
				if (capacityB <= 0) {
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
