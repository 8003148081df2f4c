package unnamed;

/**
 * Callbacks for actions on a pair of components; acceptsError returns whether the drop was accepted.
 */
public interface PairListener {
    void onResponse(HttpMessage request, HttpMessage response);

    void onError(HttpMessage request, HttpMessage response);

    boolean acceptsError(HttpMessage request, HttpMessage response, int error);
}
