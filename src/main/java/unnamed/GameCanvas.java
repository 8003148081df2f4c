/*
 * Drives a single full-screen canvas with a frame loop on its own thread, aiming at about 90 ms
 * per frame. Key callbacks from the platform only record the key, as a pending press or as a held
 * direction. The loop thread delivers these to the current screen Widget through handleKey, then
 * calls update, then requests at most one repaint. start launches the loop, pause blocks repaints
 * only, and stop ends the loop until start is called again. While pauseFrames is above zero, key
 * input is dropped and all key state is cleared each frame.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable
{
    /**
     * Created on the first getInstance call and returned by every later call.
     */
    private static GameCanvas instance;
    
    /**
     * Receives key dispatch, update and paint; while it is null the loop only waits.
     */
    private Widget screen;
    /**
     * Area handed to repaint. run resets it to the full 240 by 320 at the start of every frame, so
     * a setRepaintArea call during that frame's key dispatch or update narrows only that frame's
     * repaint.
     */
    private int repaintX;
    private int repaintY;
    private int repaintWidth;
    private int repaintHeight;
    /**
     * Start time of the current frame; the wait after the frame is measured from it.
     */
    private long lastFrameTime = System.currentTimeMillis();
    private long sleepTime;
    /**
     * run keeps looping only while this refers to the running thread; stop sets it to null, which
     * ends the loop.
     */
    private Thread thread;
    /**
     * Set when a repaint is issued and by pause and stop; no new repaint is requested until a key
     * dispatch or clearRepaintPending clears it.
     */
    private boolean repaintPending;
    private boolean stopped;
    
    /**
     * When true, number keys 2, 4, 5, 6 and 8 map to UP, LEFT, FIRE, RIGHT and DOWN. When false,
     * keys 1 to 9 map to no action.
     */
    public boolean useNumericActions = false;
    
    /**
     * Direction key held for repeat. The press itself is sent on the next frame through
     * pendingKey, the two frames after that only count holdFrames down, and from then on it is
     * re-sent every frame until release.
     */
    private int heldKey;
    private int heldAction;
    private int holdFrames;
    /**
     * Written by keyPressed and zeroed once the next frame has sent it; a second press before that
     * frame replaces the first.
     */
    private int pendingKey;
    private int pendingAction;
    
    /**
     * Frames still left in which key input is ignored; run lowers it by one each frame.
     */
    public int pauseFrames;
    
    /**
     * Codes matched by isLeftKey and isRightKey, but only after isNonGameKey has ruled the code
     * out.
     */
    private static int[] leftKeyCodes = { -6, -20, 21, -21, -1, -16, -202, 105, 57345, 2008123456 };
    private static int[] rightKeyCodes = { -7, 22, -22, -4, -18, -203, 106, 57346, -2008123456 };

    private GameCanvas() 
    {
        setFullScreenMode(true);
    }

    public static GameCanvas getInstance() 
    {
        if (instance == null)
            instance = new GameCanvas();
        
        return instance;
    }

    public final void start()
    {
        repaintPending = false;
        stopped = false;
        // A thread is made only when none exists. A start after stop therefore launches a new
        // loop, while a start after pause only clears the flags so the running loop repaints
        // again.
        if (thread == null)
        {
            thread = new Thread(this);
            thread.start();
        }
    }

    public final void pause()
    {
        // Keys, update and the loop keep running, and the next key dispatch clears the flag again.
        repaintPending = true;
    }

    public final void stop()
    {
        repaintPending = true;
        stopped = true;
        thread = null;
    }

    public final void setScreen(Widget screen)
    {
        this.screen = screen;
    }

    protected final void paint(Graphics g)
    {
        Widget ws = this.screen;
        if (!stopped && ws != null)
        {
            g.setFont(AppManager.defaultFont);
            ws.paint(g);
        }
    }

    public final void setRepaintArea(int x, int y, int width, int height)
    {
        this.repaintX = x;
        this.repaintY = y;
        this.repaintWidth = width;
        this.repaintHeight = height;
    }

    
    /**
     * Only the held direction is cleared; a pending press not yet sent still reaches the screen.
     */
    final void resetHeldKey()
    {
        heldKey = 0;
        heldAction = 0;
    }

    protected final void showNotify()
    {
        super.showNotify();
    }

    public final void hideNotify()
    {
        super.hideNotify();
        // Clearing the held key here stops key repeat while the canvas is hidden.
        resetHeldKey();
    }

    public final void keyPressed(int keyCode)
    {
        // Presses made during a pause are dropped, not queued for later.
        if (pauseFrames > 0)
            return;
        
        pendingKey = keyCode;
        pendingAction = mapKeyToAction(pendingKey, useNumericActions);
        // Only the four directions start key repeat. If a direction is already held, a second one
        // is sent once but does not replace it.
        if (pendingAction == Canvas.LEFT || pendingAction == Canvas.RIGHT
                || pendingAction == Canvas.UP || pendingAction == Canvas.DOWN)
        {
            if (heldKey == 0)
            {
                heldKey = pendingKey;
                heldAction = pendingAction;
                holdFrames = 2;
            }
        }
    }

    public final void keyReleased(int keyCode)
    {
        if (pauseFrames > 0)
            return;

        // Any release clears the held key, even the release of a key other than the one held.
        resetHeldKey();
    }

    public final boolean isLeftKey(int keyCode)
    {
        // A code that maps to a number key, star, pound or a game action is never left; only the
        // other codes listed in leftKeyCodes are.
        if (isNonGameKey(keyCode))
        {
            return false;
        }
        else if (UiHelper.indexOfInt(keyCode, leftKeyCodes) != -1)
        {
            return true;
        }
        return false;
    }

    public final boolean isRightKey(int keyCode)
    {
        if (isNonGameKey(keyCode))
        {
            return false;
        }
        else if (UiHelper.indexOfInt(keyCode, rightKeyCodes) != -1)
        {
            return true;
        }
        return false;
    }

    private boolean isNonGameKey(int keyCode)
    {
        boolean isNonGame = false;
        int gameAction = 0;

        try
        {
            // getGameAction can throw for some codes. The exception is swallowed and the action
            // stays 0, so such a code is judged only by the key-constant tests.
            gameAction = super.getGameAction(keyCode);
        }
        catch (Exception e)
        {
        }

        // FIRE counts unless it comes from a soft key
        if (keyCode == Canvas.KEY_POUND || keyCode == Canvas.KEY_STAR || (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) || 
            gameAction == UP || gameAction == RIGHT || gameAction == DOWN
                || gameAction == LEFT
                || (gameAction == FIRE && keyCode != -6 && keyCode != -7))
        {
            isNonGame = true;
        }
        return isNonGame;
    }

    private int mapKeyToAction(int keyCode, boolean useNumeric)
    {
        // Codes found by isLeftKey or isRightKey map to action 0, so they never start repeat; the
        // screen still receives the raw code through handleKey.
        if (keyCode == 0 || isLeftKey(keyCode) || isRightKey(keyCode))
        {
            return 0;
        }
        else
        {
            // Number keys that have no entry in this switch fall through to getGameAction.
            if (useNumeric)
            {
                switch (keyCode)
                {
                    case Canvas.KEY_NUM2:
                        return Canvas.UP;
                    case Canvas.KEY_NUM4:
                        return Canvas.LEFT;
                    case Canvas.KEY_NUM5:
                        return Canvas.FIRE;
                    case Canvas.KEY_NUM6:
                        return Canvas.RIGHT;
                    case Canvas.KEY_NUM8:
                        return Canvas.DOWN;
                }
            }
            else if (keyCode > Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9)
            {
                return 0;
            }
            try
            {
                return super.getGameAction(keyCode);
            }
            catch (Exception e)
            {
                return 0;
            }
        }
    }

    

    /**
     * Replaces the canvas size with a fixed 240 by 320, which run uses as the full repaint area.
     */
    public final int getWidth()
    {
        return 240;
    }

    public final int getHeight()
    {
        return 320;
    }
    
    
    /**
     * Lets the next frame issue a repaint even when no key was sent.
     */
    public final void clearRepaintPending()
    {
        repaintPending = false;
    }

    /**
     * One frame does this in order: pause countdown or key dispatch, update on the screen,
     * then at most one repaint. repaintPending blocks a new repaint until it is cleared by a key
     * dispatch or by clearRepaintPending.
     */
    public final void run()
    {
        // Used only for a timed wait. Nothing ever notifies it, so each wait lasts its full
        // timeout.
        Object lock = new Object();
        
        // A start after a stop hands the loop to a new thread, so the old one ends here.
        while (!stopped && thread == Thread.currentThread())
        {
            try 
            {
                lastFrameTime = System.currentTimeMillis();
                setRepaintArea(0, 0, getWidth(), getHeight());
                if (pauseFrames > 0)
                {
                    // Key state is cleared on every pause frame, so keys pressed before or during
                    // the pause are not sent afterwards.
                    pauseFrames--;
                    holdFrames = 0;
                    heldKey = 0;
                    heldAction = 0;
                    pendingAction = 0;
                    pendingKey = 0;
                }
                else
                {
                    Widget ws = screen;
                    if (pendingKey != 0)
                    {
                        if (ws != null)
                        {
                            ws.handleKey(pendingKey, pendingAction);
                            // A sent key clears repaintPending, so this frame repaints what the
                            // key changed.
                            repaintPending = false;
                        }
                        pendingAction = 0;
                        pendingKey = 0;
                    }
                    else if (heldAction != 0)
                    {
                        if (holdFrames > 0)
                        {
                            holdFrames--;
                        }
                        else if (ws != null)
                        {
                            ws.handleKey(heldKey, heldAction);
                            repaintPending = false;
                        }
                    }
                }

                Widget ws = screen;
                if (!stopped && ws != null)
                    ws.update();

                if (!repaintPending && isShown())
                {
                    repaintPending = true;
                    // When stopped or when the area is empty, repaintPending is still set, so
                    // nothing repaints until something clears it.
                    if (stopped || repaintWidth <= 0 || repaintHeight <= 0)
                    {
                    }
                    else
                    {
                        repaint(repaintX, repaintY, 
                            repaintWidth, repaintHeight);
                        // serviceRepaints waits until the paint has finished, so painting
                        // completes before this thread moves to the next frame.
                        serviceRepaints();
                    }
                }
            }
            catch (Throwable th)
            {
            }

            // Example: a frame that starts at 1000 and ends at 1030 waits 60 ms. A frame longer
            // than 85 ms falls under 5 and waits the 5 ms floor.
            sleepTime = 90 + lastFrameTime - System.currentTimeMillis();
            synchronized (lock)
            {
                try
                {
                    lock.wait(sleepTime < 5 ? 5 : sleepTime);
                }
                catch (Exception ex)
                {
                }
            }
        }
    }
}
