package unnamed;

/**
 * This class implements a scheduler widget which triggers callback events on
 * its listener when a timer expires.
 *
 */
public class TimedAnimator extends Widget {
    public int repeatCount;
    public Widget target;
    private long startTime;
    private long lastTick;
    private int intervalMs;
    private int soundDelayMs;

    public TimedAnimator() {
        this.lastTick = 0L;
        this.soundDelayMs = -1;
        this.visible = false;
        this.selectable = false;
    }

    /**
     * Start a repeating timer with the given interval.
     *
     */
    public final void schedule(final int intervalMs, final int repeatCount) {
        this.intervalMs = intervalMs;
        this.repeatCount = repeatCount;
        this.startTime = System.currentTimeMillis();
        this.lastTick = this.startTime;
        if (this.listener != null) {
            this.setListener(this.listener);
        }
    }

    /**
     * Start a one-second timer; once soundDelayMs has passed a sound is played.
     */
    public final void scheduleRepeat(int stopDelayMs, final int repeatCount, final int soundDelayMs) {
        // stopDelayMs is not used; the interval is always one second.
        this.schedule(1000, repeatCount);
        this.soundDelayMs = soundDelayMs;
    }

    /**
     * Assign the listener and, if no target is set yet, attach to the listener.
     */
    public final void setListener(final Widget widget) {
        super.setListener(widget);
        if (this.target == null) {
            // The timer hangs in the listener's child list, which gives it its ticks.
            this.setTarget(this.listener);
        }
    }

    /**
     * Attach this timer as a child of the given widget.
     *
     */
    public final void setTarget(final Widget widget) {
        // Detaching first means the timer never sits under two parents.
        this.detach();
        this.target = widget;
        this.target.addChild(this);
    }

    /**
     * Remove this timer from it's target's list of children.
     *
     */
    public final void detach() {
        if (this.target != null && this.target.indexOfChild(this) >= 0) {
            this.target.removeChild(this);
            this.target = null;
        }
    }

    public void update() {
        super.update();
        // Runs on every tick while repeats are left; a count of 0 or less keeps it idle.
        if (this.repeatCount > 0) {
            final long currentTimeMillis = System.currentTimeMillis();
            // Plays once; setting soundDelayMs to -1 stops it from playing again.
            if (this.soundDelayMs >= 0 && currentTimeMillis >= this.lastTick + this.soundDelayMs) {
                this.soundDelayMs = -1;
                SoundPlayer.playLoop("/du.mid", 1, false);
            }
            if (currentTimeMillis >= this.startTime + this.intervalMs) {
                --this.repeatCount;
                // The next interval counts from now, so a late tick pushes the following ones
                // later.
                this.startTime = currentTimeMillis;
                if (super.listener != null) {
                    super.listener.handleEvent(this, null);
                    // Detaching happens only when a listener is set.
                    if (this.repeatCount == 0) {
                        this.detach();
                    }
                }
                GameCanvas.getInstance().clearRepaintPending();
            }
        }

    }
}
