/*
 * Event that clears the controller's selection and repaints a strip 55 pixels wide on every
 * update. When its content reaches frame 2 it copies the first items-left value into the first
 * items-shown slot, and on the last frame it removes itself.
 */
package unnamed;

final class SelectionTask extends Event
{
    private final Controller game;

    SelectionTask(Controller c)
    {
        game = c;
    }


    public final void update()
    {
        super.update();
        Controller.clearSelection(game);
        game.setRepaintArea(getX(), getY(), 55, getHeight());
        if (super.content.frameIndex == 2)
            Controller.getItemsShown(game)[0] = Controller.getItemsLeft(game)[0];
        if (super.content.frameIndex == super.content.children.length - 1)
            game.removeChild(this);
    }


}
