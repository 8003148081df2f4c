/*
 * An Event that, on each update after its own, clears the owner's other selection and marks a
 * 55-pixel-wide repaint area at its position. It detaches itself from the owner when its content
 * reaches its last frame.
 */
package unnamed;

final class UpdateHandler extends Event {
    private final Controller owner;

    UpdateHandler(final Controller owner) {
        this.owner = owner;
    }

    public final void update() {
        super.update();
        Controller.clearOtherSelection(this.owner);
        this.owner.setRepaintArea(this.getX(), this.getY(), 55, this.getHeight());
        final AnimatedSprite sprite = super.content;
        // Frame 2 is the point where slot 1 of the shown items takes the left-items value.
        if (sprite.frameIndex == 2) {
            Controller.getOtherItemsShown(this.owner)[1] = Controller.getOtherItemsLeft(this.owner)[1];
        }
        // removes itself from the owner once the last frame is reached
        if (sprite.frameIndex == sprite.children.length - 1) {
            this.owner.removeChild(this);
        }
    }
}
