package unnamed;

/**
 * Global flags shared across threads; the volatile ones are read outside the thread that writes
 * them.
 */
public final class GameState
{
    public static int gameId = 10002;
    public static int appId = 10002;
    public static short sound;
    public static String serverUrl = "";
    public static String serverMessage = "";
    public static volatile int tick = 0;
    public static volatile boolean paused = false;
    public static volatile boolean running = false;
    public static volatile boolean loading = false;
    public static volatile boolean muted = false;
    public static byte mode = 0;
    public static boolean debug = false;
    public static boolean waitingSeat = false;
    private static volatile int state = 0;

    /**
     * Always returns false.
     */
    public static boolean isReady()
    {
        return false;
    }


    /**
     * Clears muted, running and mode but leaves tick, state and paused untouched.
     */
    public static void resetFlags()
    {
        muted = false;
        running = false;
        mode = 0;
    }


    public static void resetState()
    {
        tick = 0;
        state = 0;
        paused = false;
    }
}
