package unnamed;

// Key made of a name plus an optional byte signature. hashCode() mixes the
// name's hash with the signature bytes; equals() compares the name and every
// signature byte.

public final class CacheKey {
    String name;
    private byte[] data;

    public CacheKey(String name, byte[] data) {
        this.name = name;
        this.data = data;
    }

    /**
     * Each signature byte is XORed in at a shift of 0, 8, 16 or 24, cycling every four bytes; sign
     * extension of negative bytes also flips the higher bits.
     */
    public final int hashCode() {
        int ret = this.name.hashCode();
        if (this.data != null) {
            for (int i = 0; i < this.data.length; i++) {
                int dataIdx = i % 4 << 3;
                ret ^= this.data[i] << dataIdx;
            }
        }
        return ret;
    }

    public final boolean equals(Object obj) {
        // Not the usual contract: a null argument or a null name throws instead of returning
        // false, and a non-CacheKey argument throws ClassCastException.
        if (obj == null || this.name == null) {
            throw new NullPointerException();
        }
        CacheKey cacheKey = (CacheKey) obj;
        if (!this.name.equals(cacheKey.name)) {
            return false;
        }
        byte[] dstData = cacheKey.data;
        // A null signature equals only another null signature, never an empty array.
        if (this.data == null && dstData == null) {
            return true;
        }
        if (this.data == null || dstData == null) {
            return false;
        }
        if (this.data.length != dstData.length) {
            return false;
        }
        for (int i = 0; i < this.data.length && i < dstData.length; i++) {
            if (this.data[i] != dstData[i]) {
                return false;
            }
        }
        return true;
    }
}
