/*
 * Event that marks the controller busy on every update and, once more than one second has passed
 * since the given start time, removes itself from the controller and releases its content sprite.
 */
package unnamed;

final class DelayTask extends Event
{
    private final long startTime;

    private final Controller game;

    DelayTask(Controller c, long t)
    {
        game = c;
        startTime = t;
    }


    public final void update()
    {
        super.update();
        Controller.setBusy(game, true);
        if (System.currentTimeMillis() - startTime > 1000L) {
            game.removeChild(this);
            Controller.getResources(game).releaseSprite(super.content);
        }
    }
}
