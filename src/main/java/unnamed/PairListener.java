package unnamed;

/**
 * Callbacks for actions on a pair of components; onDrop returns whether the drop was accepted.
 */
public interface PairListener {
    void onSwap(HttpRequest2 leftComp, HttpRequest2 rightComp);

    void onMove(HttpRequest2 leftComp, HttpRequest2 rightComp);

    boolean onDrop(HttpRequest2 leftComp, HttpRequest2 rightComp, int dropPos);
}
