package unnamed;

/**
 * Marker type for the handler a tree node or an image resource may carry.
 */
public interface Listener {
}
