/*
 * Timed animator that acts only once it has no target. It then scans the widget array in its
 * object data slot 0; each widget with int slot 3 set to 1 is reset to 0 and its bounds repainted.
 * The scan stops early if the controller stops running.
 */
package unnamed;

final class SlotRefreshTask extends TimedAnimator
{
    private final Controller owner;

    SlotRefreshTask(Controller pOwner)
    {
        owner = pOwner;
    }

    public final void update()
    {
        super.update();
        if (target == null) {
            // Slot 0 must already hold a Widget array; null entries are skipped.
            Widget widgets[] = (Widget[]) getObjectData(0);
            int i = 0;
            while (i < widgets.length && Controller.isRunning(owner)) {
                if (widgets[i] != null && widgets[i].getIntData(3) == 1) {
                    widgets[i].setIntData(3, 0);
                    owner.setRepaintArea(widgets[i].getX(),widgets[i].getY(),widgets[i].getWidth(),widgets[i].getHeight());
                }
                i++;
            }
        }
    }
}
