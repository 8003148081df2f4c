package unnamed;

/**
 * Watches the socket: every received frame shows the link is alive.
 */
final class NetMonitor
{

    /**
     * Clears the idle counters, so the idle ping and the reconnect start counting again.
     */
    static void onPacket()
    {
        GameState.resetState();
    }
}
