package unnamed;

/**
 * When no target is set, clears flag 3 on every widget in object data 0 and repaints each one it
 * changed.
 */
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
            Widget aWidget[] = (Widget[]) getObjectData(0);
            int i = 0;
            // Stops early once the owner is no longer running, so some widgets may keep the flag.
            while (i < aWidget.length && Controller.isRunning(owner)) {
                if (aWidget[i] != null && aWidget[i].getIntData(3) == 1) {
                    aWidget[i].setIntData(3, 0);
                    owner.setRepaintArea(aWidget[i].getX(),aWidget[i].getY(),aWidget[i].getWidth(),aWidget[i].getHeight());
                }
                i++;
            }
        }
    }
}
