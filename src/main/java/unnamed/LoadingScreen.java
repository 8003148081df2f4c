/*
 * Builds a loading screen on a command bar: a background filling the area between header and bar,
 * a centered animation resting on the bar, a title and message centered near mid-height, and a
 * hint picked by the current second. While shown, update also drives the previous screen, and
 * commands this bar does not handle are passed to that screen.
 */
package unnamed;

public final class LoadingScreen extends CommandBar
{
    public LoadingScreen(Widget pHeader,
                         String pTitle,
                         String pMessage,
                         RichTextLabel pRbCommand,
                         ImageSprite pBackground)
    {
        setTitleItem(pHeader);
        setCommands(null, pRbCommand);
        // Background height is what is left after the header and the command bar, and it starts
        // right under the header.
        pBackground.setSize(width, (height - pHeader.getHeight()) - getBarHeight());
        pBackground.setPosition(0, pHeader.getHeight());
        addChild(pBackground);
        Event aEvent = loadAnimation();
        // Centered horizontally with its bottom edge on the top of the command bar.
        aEvent.setPosition((width - aEvent.getWidth()) / 2, (0 + height - getBarHeight()) - aEvent.getHeight());
        addChild(aEvent);
        RichTextLabel aTitleLabel = new RichTextLabel(pTitle);
        aTitleLabel.foreground = 14483386;
        // Title sits above the message. With height 320 and both labels 20 tall, the title lands
        // at 160 - 44 + 15 = 131 and the message at 160 - 20 - 4 + 15 = 151.
        aTitleLabel.setPosition((width - aTitleLabel.getWidth()) / 2, height / 2 - 2 * (aTitleLabel.getHeight() + 2) + 15);
        addChild(aTitleLabel);
        RichTextLabel aMessageLabel = new RichTextLabel(pMessage);
        aMessageLabel.foreground = 9502665;
        aMessageLabel.setPosition((width - aMessageLabel.getWidth()) / 2, (height / 2 - aMessageLabel.getHeight()) - 4 + 15);
        addChild(aMessageLabel);
        int aStringIndices[] = {
                20, 18, 25, 22, 16, 14, 15, 13, 12, 17,
                19, 24, 23
        };
        // The hint changes once per second: seconds modulo 13 picks an entry, e.g. 1000 % 13 = 12
        // selects string 23.
        String tip = DataReader.getString(aStringIndices[(int)(System.currentTimeMillis() / 1000L) % aStringIndices.length]);
        RichTextLabel aHintLabel = new RichTextLabel();
        aHintLabel.foreground = 9502665;
        // The hint wraps at 90% of the screen width and is centered below mid-height.
        aHintLabel.setText(tip, width * 9 / 10, true);
        aHintLabel.setAlignment(1);
        aHintLabel.setPosition((width - aHintLabel.getWidth()) / 2, 15 + height / 2);
        // If the wrapped hint would reach into the 4-pixel margin above the bar, it is moved up so
        // its bottom sits on that margin.
        if (aHintLabel.getY() + aHintLabel.getHeight() > (height - getBarHeight()) - 4)
            aHintLabel.setPosition(aHintLabel.getX(), (height - getBarHeight()) - 4 - aHintLabel.getHeight());
        addChild(aHintLabel);
    }


    public static Event loadAnimation()
    {
        ResourceTable aResources = ResourceTable.load("/localAni.pak");
        // Entry type 4, index 0 of the pack is taken as the sprite group, and its first frame is
        // the animation.
        SpriteGroup aGroup = (SpriteGroup)aResources.getEntry(4, 0);
        SpriteFrame aFrame = (SpriteFrame)aGroup.getFrame(0);
        // Sprite data is loaded before the animator is created from the frame.
        aResources.loadSprite(aFrame);
        return aFrame.createAnimator();
    }


    public final void update()
    {
        super.update();
        // The screen underneath keeps animating while this one is on top.
        if (getPreviousScreen() != null)
            getPreviousScreen().update();
    }


    /**
     * Replies to the request being waited on (a captcha, say) go to the screen that sent it.
     */
    public final boolean handleCommand(int command, Object data)
    {
        return super.handleCommand(command, data) || getPreviousScreen() != null && getPreviousScreen().handleCommand(command, data);
    }
}
