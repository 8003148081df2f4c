package unnamed;

/**
 * Callbacks for actions on a pair of components; onDrop returns whether the drop was accepted.
 */
public interface PairListener {
    void onSwap(HttpMessage leftComp, HttpMessage rightComp);

    void onMove(HttpMessage leftComp, HttpMessage rightComp);

    boolean onDrop(HttpMessage leftComp, HttpMessage rightComp, int dropPos);
}
