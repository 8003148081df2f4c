package unnamed;

import java.util.Vector;

/**
 * Provides history browsing support similar to the browser Back
 * and Forward buttons.
 */
public final class HistoryStack {
    /**
     * Array used as a synchronize lock.
     */
    int[] lock;
    /**
     * List of history entries.
     */
    Vector history;
    /**
     * Index within history of the current history entry.
     */
    int index;

    /**
     * Creates a history stack with no entries.
     */
    public HistoryStack() {
        // Used only as a lock object.
        this.lock = new int[0];
        this.history = new Vector();
        this.index = -1;
    }

    /**
     * Get the previous entry in the stack.
     */
    public final Resource previous() {
        synchronized (this.lock) {
            final int n;
            if ((n = this.index - 1) >= 0) {
                return (Resource) this.history.elementAt(n);
            }
            return null;
        }
    }

    /**
     * Move the current stack position backward by one history index.
     */
    public final void moveBack() {
        // Not synchronized and not bounds checked; callers must make sure a previous entry exists.
        --this.index;
    }

    /**
     * Get the current entry in the stack.
     */
    public final Resource current() {
        synchronized (this.lock) {
            if (this.index >= 0) {
                return (Resource) this.history.elementAt(this.index);
            }
            return null;
        }
    }

    /**
     * Move the current stack position forward by one history index.
     */
    public final void moveForward() {
        // Not bounds checked; callers should check next() first.
        ++this.index;
    }

    /**
     * Get the next entry in the stack.
     */
    public final Resource next() {
        synchronized (this.lock) {
            final int n;
            if ((n = this.index + 1) < this.history.size()) {
                return (Resource) this.history.elementAt(n);
            }
            return null;
        }
    }

    /**
     * Push a new entry into the stack after deleting all entries that
     * follow the current entry in the stack history.
     */
    public final void push(final Resource entry) {
        synchronized (this.lock) {

            // Pushing after going back drops the forward entries, as in a browser.
            while (this.index < this.history.size() - 1) {
                this.history.removeElementAt(this.history.size() - 1);
            }
            this.history.addElement(entry);
            ++this.index;
        }
    }

    /**
     * Stores the focus index and flags on the newest entry whose url and
     * data match.
     */
    public final void updateEntry(final String url, final byte[] data, final int focusIndex, final Vector flags) {
        synchronized (this.lock) {
            // Searches from the newest entry and updates only the first match.
            for (int i = this.history.size(); --i >= 0; ) {
                final Resource resource;
                if ((resource = (Resource) this.history.elementAt(i)).url.equals(url) && ByteUtil.equalBytes(resource.data, data)) {
                    resource.focusIndex = focusIndex;
                    resource.flags = flags;
                    break;
                }
            }
        }
    }
}
