/*
 * Event that marks its own bounds for repaint on every update and, once its content animation
 * shows its last frame, sets int slot 3 of the menu to 1 and removes itself from the controller.
 */
package unnamed;

final class MenuUpdateTask extends Event
{
    private final TileSprite menu;
    private final Controller game;

    MenuUpdateTask(Controller pGame,
                   TileSprite pMenu)
    {
        game = pGame;
        menu = pMenu;
    }

    public final void update()
    {
        super.update();
        game.setRepaintArea(getX(), getY(), getWidth(), getHeight());
        if (super.content.frameIndex == super.content.children.length - 1) {
            menu.setIntData(3, 1);
            game.removeChild(this);
        }
    }
}
