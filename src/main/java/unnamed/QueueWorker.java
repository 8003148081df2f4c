/*
 * A worker thread that repeatedly takes the first request from its owner CacheStore's shared queue
 * while holding the owner's lock. After a short pause it passes the request to
 * CacheStore.dispatch. It blocks on the lock while the queue is empty and returns once the owner
 * reports it is no longer running.
 */
package unnamed;

final class QueueWorker extends Thread {
    volatile boolean running;

    private final CacheStore owner;

    QueueWorker(final CacheStore owner) {
        this.owner = owner;
        this.running = false;
    }

    /**
     * Takes requests from the owner's queue and dispatches them while the
     * owner is running.
     */
    public final void run() {
        outer:
        while (CacheStore.isRunning(this.owner)) {
            HttpMessage request;
            taken:
            {
                // The queue is read and changed only while holding the owner's lock, which other
                // threads share.
                synchronized (CacheStore.getLock(this.owner)) {
                    do {
                        if (CacheStore.getQueue(this.owner).size() != 0) {
                            request = (HttpMessage) CacheStore.getQueue(this.owner).firstElement();
                            // a normal-priority worker leaves requests of priority 1 waiting and
                            // waits on the lock, which lets the others take and queue requests
                            if (this.getPriority() == Thread.NORM_PRIORITY) {
                                if (request.priority == 1) {
                                    try {
                                        CacheStore.getLock(this.owner).wait(400L);
                                    } catch (InterruptedException ex) {
                                    }
                                    // Jumping out of the synchronized block releases the lock; the
                                    // outer loop then checks that the owner still runs and reads
                                    // the queue head again.
                                    continue outer;
                                }
                            }
                            // A priority-5 request makes the owner do its urgent processing before
                            // the request leaves the queue.
                            if (request.priority == 5) {
                                CacheStore.processUrgent(this.owner);
                            }
                            CacheStore.getQueue(this.owner).removeElement(request);
                            break taken;
                        }
                        try {
                            // Waits with no timeout, so this thread wakes only when the lock is
                            // notified or the thread is interrupted.
                            CacheStore.getLock(this.owner).wait();
                        } catch (InterruptedException ex) {
                        }
                    } while (CacheStore.isRunning(this.owner));
                    return;
                }
            }
            // The 100 ms pause happens outside the lock, so other threads can use the queue
            // meanwhile.
            try {
                Thread.sleep(100L);
            } catch (InterruptedException ex) {
            }
            // running is cleared before every dispatch, which runs outside the lock and receives
            // this worker.
            this.running = false;
            CacheStore.dispatch(this.owner, request, this, false);
        }
    }
}
