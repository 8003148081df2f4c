package unnamed;

/**
 * Callbacks for a request's response or error; acceptsError returns whether onError is to be called.
 */
public interface PairListener {
    void onResponse(HttpMessage request, HttpMessage response);

    void onError(HttpMessage request, HttpMessage response);

    boolean acceptsError(HttpMessage request, HttpMessage response, int error);
}
