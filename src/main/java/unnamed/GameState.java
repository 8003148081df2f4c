/*
 * Process-wide static session settings and flags: version bounds, server address and message,
 * login mode, and volatile flags that other threads can read. resetState clears the tick counter,
 * the private state and pingPending, while resetFlags clears a separate set, so a full reset needs
 * both calls.
 */
package unnamed;

public final class GameState
{
    public static int minVersion = 10002;
    public static int latestVersion = 10002;
    public static short loginMode;
    public static String serverUrl = "";
    public static String serverMessage = "";
    /**
     * Volatile so a write from one thread is seen by others without locking.
     */
    public static volatile int tick = 0;
    public static volatile boolean pingPending = false;
    public static volatile boolean running = false;
    public static volatile boolean loggedIn = false;
    public static volatile boolean reconnecting = false;
    public static byte reconnectCount = 0;
    public static boolean debug = false;
    public static boolean waitingSeat = false;
    private static volatile int state = 0;

    public static boolean isReady()
    {
        // Always returns false.
        return false;
    }


    /**
     * Clears reconnecting, running and reconnectCount but leaves tick, state and pingPending untouched.
     */
    public static void resetFlags()
    {
        reconnecting = false;
        running = false;
        reconnectCount = 0;
    }


    public static void resetState()
    {
        tick = 0;
        state = 0;
        pingPending = false;
    }
}
