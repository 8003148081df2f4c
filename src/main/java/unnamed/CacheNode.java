/*
 * Holds a key-value pair with an id, reference count, size and next-node link.
 */
package unnamed;

public final class CacheNode {
    int id;
    Object key;
    Object value;
    /**
     * Link to the next node.
     */
    CacheNode next;
    int refCount;
    short size;

    CacheNode() {
        this.id = 0;
        this.refCount = 0;
        this.size = 0;
    }
}
