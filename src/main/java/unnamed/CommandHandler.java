/*
 * Widget handler that, on any event from any source, releases its sprite frame through the
 * controller's resources and reports the event as handled.
 */
package unnamed;

final class CommandHandler extends Widget
{
    private final SpriteFrame frame;
    private final Controller game;

    CommandHandler(Controller pGame,
                   SpriteFrame pFrame)
    {
        game = pGame;
        frame = pFrame;
    }

    public final boolean handleEvent(Object evt,
                                     Widget src)
    {
        Controller.getResources(game).releaseSprite(frame);
        return true;
    }
}
