/*
 * Event that shows a timed skill effect. Int slot 0 chooses the left or right position, slot 1 the
 * skill (21, 22 or 23), and slot 2 is a countdown. On the update where slot 2 is 0, it copies the
 * controller's sprite for that skill into a new SpriteFrame that does not step itself and sets it
 * as content. Each update keeps the controller busy and removes the event once the skill's
 * duration has passed.
 */
package unnamed;

final class TimedWaitTask extends Event
{
    private final long startTime;
    private final Controller owner;

    TimedWaitTask(Controller pOwner,
                  long pStartTime)
    {
        owner = pOwner;
        startTime = pStartTime;
    }

    public final void update()
    {
        super.update();
        int agentId = getIntData(0);
        int skillIndex = getIntData(1);
        int frame = getIntData(2);
        Controller.setBusy(owner, true);
        if (frame == 0) {
            SpriteFrame sprite = new SpriteFrame();
            if (skillIndex == 21)
                sprite.copyFrom(Controller.getSpriteA(owner));
            else
            if (skillIndex == 22)
                sprite.copyFrom(Controller.getSpriteB(owner));
            else
            if (skillIndex == 23)
                sprite.copyFrom(Controller.getSpriteC(owner));
            else
                sprite = null;
            if (sprite != null) {
                // The sprite is centered in a 29-pixel box at x 20 for agent 0 and x 188
                // otherwise. A 21x15 sprite lands at (24, 14) on the left or (192, 14) on the
                // right.
                if (agentId == 0)
                    sprite.setPosition(20 + (29 - sprite.getWidth()) / 2, 7 + (29 - sprite.getHeight()) / 2);
                else
                    sprite.setPosition(188 + (29 - sprite.getWidth()) / 2, 7 + (29 - sprite.getHeight()) / 2);
                sprite.autoAdvance = false;
            }
            setContent(sprite);
        }
        // Durations are 5 seconds for skill 21, 2 for skill 22 and 10 for skill 23; any other
        // skill gets 5.
        long skillDuration = 5000L;
        if (skillIndex == 21)
            skillDuration = 5000L;
        else
        if (skillIndex == 22)
            skillDuration = 2000L;
        else
        if (skillIndex == 23)
            skillDuration = 10000L;
        // Removal depends on time elapsed since the start, not on how many updates have run.
        if (System.currentTimeMillis() - startTime > skillDuration)
            owner.removeChild(this);
        // Decrementing keeps the content from being rebuilt: a slot starting at 0 builds it on the
        // first update only, and one starting at n builds it on update n+1.
        frame--;
        setIntData(2, frame);
    }
}
