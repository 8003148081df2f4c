package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * HTTP request queue. Requests wait in the queue until a QueueWorker takes them; the worker sends
 * each over an HttpConnection and hands the reply to the request's listener.
 */
public class CacheStore {
	private final Vector queue = new Vector();
	private final Object lock = new Object();
	private volatile boolean running = false;

	/** normal-priority workers; one low-priority worker is always added and also takes priority 1 */
	private final int workerCount;
	/** largest accepted reply, in KB */
	private final int maxSize;
	private QueueWorker[] workers;
	private int nextId = 0;
	private String userAgent;

	public CacheStore(int workerCount, int maxSize) {
		this.workerCount = workerCount;
		this.maxSize = maxSize;
	}

	public final void open() {
		synchronized (lock) {
			if (running) {
				return;
			}
			running = true;
			workers = new QueueWorker[workerCount + 1];
			for (int i = 0; i < workers.length; i++) {
				workers[i] = new QueueWorker(this);
				workers[i].setPriority(i == 0 ? Thread.MIN_PRIORITY : Thread.NORM_PRIORITY);
				workers[i].start();
			}
		}
	}

	/** Stops the workers; a transfer in progress ends without a reply to its listener. */
	public final void close() {
		synchronized (lock) {
			running = false;
			stopTransfers();
			lock.notifyAll();
		}
	}

	/**
	 * Queues the request and returns its id, which is also kept in requestId; -1 when the
	 * store is not open.
	 */
	public final int send(HttpMessage req) {
		synchronized (lock) {
			if (!running) {
				return -1;
			}
			int id = nextId;
			// The mask keeps ids non-negative after a wrap (0x7fffffff is followed by 0), so -1
			// only ever means the store is not open.
			nextId = (nextId + 1) & 0x7fffffff;
			req.requestId = id;
			queue.addElement(req);
			// wakes every worker: a normal-priority one leaves a priority 1 request to the
			// low-priority one
			lock.notifyAll();
			return id;
		}
	}

	/** Drops every queued request and stops the transfers in progress. */
	public final void cancelAll() {
		synchronized (lock) {
			queue.removeAllElements();
			stopTransfers();
		}
	}

	/** Drops the queued image requests. */
	public final void cancelResources() {
		synchronized (lock) {
			// Walks backwards so that removeElementAt does not shift the elements not yet checked.
			for (int i = queue.size() - 1; i >= 0; i--) {
				if (((HttpMessage) queue.elementAt(i)).requestType == 52) {
					queue.removeElementAt(i);
				}
			}
		}
	}

	/** The application name, its version and the platform make up the User-Agent. */
	public final void setUserAgent(String appName, String version, String platform) {
		userAgent = appName + "/" + version + " (" + platform + ")";
	}

	private void stopTransfers() {
		for (int i = 0; workers != null && i < workers.length; i++) {
			// Clearing the flag ends dispatch's read loop and suppresses the listener call;
			// dispatch sets it again for the next request.
			workers[i].running = false;
		}
	}

	static boolean isRunning(CacheStore store) {
		return store.running;
	}

	static Object getLock(CacheStore store) {
		return store.lock;
	}

	static Vector getQueue(CacheStore store) {
		return store.queue;
	}

	/** An urgent request is being taken: wake the other workers for the rest of the queue. */
	static void processUrgent(CacheStore store) {
		store.lock.notifyAll();
	}

	/**
	 * Does the request. The reply goes to onResponse; on a failure acceptsError says whether the listener
	 * handles the error, and onError is then called with the reply's errorText set. Error codes: 1
	 * no connection or broken transfer, 2 reply over the size limit, 3 HTTP status not 200.
	 * redirected is true on the one redirect that is followed.
	 */
	static void dispatch(CacheStore store, HttpMessage req, QueueWorker worker, boolean redirected) {
		HttpMessage resp = new HttpMessage(req.url, null, req.listener);
		HttpConnection conn = null;
		InputStream in = null;
		int error = 0;
		String location = null;
		// Set for each request, so a stop only affects the transfers under way at that moment.
		worker.running = true;
		try {
			conn = (HttpConnection) Connector.open(req.url, Connector.READ_WRITE, true);
			conn.setRequestMethod(req.method);
			for (Enumeration keys = req.headers.keys(); keys.hasMoreElements();) {
				String key = (String) keys.nextElement();
				conn.setRequestProperty(key, (String) req.headers.get(key));
			}
			String agent = req.userAgent != null ? req.userAgent : store.userAgent;
			if (agent != null) {
				conn.setRequestProperty("User-Agent", agent);
			}
			if ("POST".equals(req.method) && req.bodyBytes != null) {
				OutputStream out = conn.openOutputStream();
				out.write(req.bodyBytes);
				out.close();
			}
			int status = conn.getResponseCode();
			// Header keys are read by index until the first null key.
			for (int i = 0; conn.getHeaderFieldKey(i) != null; i++) {
				resp.setHeader(conn.getHeaderFieldKey(i), conn.getHeaderField(i));
			}
			// the listeners look these up by exact name
			String[] names = { "Content-Type", "cache-control", "Set-Cookie" };
			for (int i = 0; i < names.length; i++) {
				String value = conn.getHeaderField(names[i]);
				if (value != null) {
					resp.setHeader(names[i], value);
				}
			}
			long length = conn.getLength();
			// getLength is -1 when the length is unknown; -1 passes the size check below, and the
			// read loop then enforces the limit.
			resp.contentLength = (int) length;
			req.totalBytes = length;
			req.receivedBytes = 0L;
			// Only the first response records Location, so at most one redirect is followed and a
			// second 3xx reply ends as error 3.
			if (status >= 300 && status < 400 && !redirected) {
				location = conn.getHeaderField("Location");
			}
			if (status != HttpConnection.HTTP_OK) {
				error = 3;
				resp.errorText = "HTTP " + status;
			} else if (length > (long) store.maxSize * 1024) {
				error = 2;
			} else {
				in = conn.openInputStream();
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buf = new byte[req.bufferSize];
				int n;
				// Stops at end of stream (read returns -1), on a zero-length read, or when the
				// worker's flag is cleared.
				while (worker.running && (n = in.read(buf)) > 0) {
					body.write(buf, 0, n);
					req.receivedBytes += n;
					if (req.receivedBytes > (long) store.maxSize * 1024) {
						error = 2;
						break;
					}
				}
				// A body cut short by the size limit is dropped, so onError never sees partial
				// data.
				if (error == 0) {
					resp.bodyBytes = body.toByteArray();
				}
			}
			if (error == 2) {
				resp.errorText = "the package is over max limit";
			}
		} catch (Exception e) {
			// Any exception, from opening through reading, becomes error 1 with the exception's
			// message or its name.
			error = 1;
			resp.errorText = e.getMessage() != null ? e.getMessage() : e.toString();
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (conn != null) {
					conn.close();
				}
			} catch (Exception e) {
			}
		}
		// The redirect check comes after the streams are closed and takes precedence over the
		// error set for the 3xx status, which is discarded.
		if (location != null) {
			// The request keeps the redirected address in url from here on.
			req.url = location;
			dispatch(store, req, worker, true);
			return;
		}
		// a cancelled transfer is dropped without a reply
		if (!worker.running || req.listener == null) {
			return;
		}
		if (error == 0) {
			req.listener.onResponse(req, resp);
		} else if (req.listener.acceptsError(req, resp, error)) {
			req.listener.onError(req, resp);
		}
	}
}
