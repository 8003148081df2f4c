/*
 * Animated sprite whose children are SpriteFrame animations, one of them chosen by frame index.
 * load reads a short count and one short index per child into type-3 entries of the current
 * resource table. copyFrom gives the copy a fresh SpriteFrame for each child, filled through
 * SpriteFrame.copyFrom, so the copy shares no frame objects with the source.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class SpriteGroup extends AnimatedSprite
{
    public SpriteGroup()
    {
        // The frame index picks one of the animations, so painting must not step it.
        autoAdvance = false;
    }


    public final void copyFrom(AnimatedSprite pOther)
    {
        super.copyFrom(pOther);
        // A source that is not a SpriteGroup gets only the base copy and no children.
        if (pOther != null && (pOther instanceof SpriteGroup)) {
            SpriteGroup aOtherGroup = (SpriteGroup)pOther;
            createFrames(aOtherGroup.children.length);
            for (int i = 0; i < aOtherGroup.children.length; i++) {
                // Every child of the source must be a SpriteFrame, or this cast throws.
                SpriteFrame aSrcFrame = (SpriteFrame)aOtherGroup.children[i];
                SpriteFrame aDestFrame = new SpriteFrame();
                aDestFrame.copyFrom(aSrcFrame);
                children[i] = aDestFrame;
            }

        }
    }


    public final void load(DataInputStream pStream,
                           int pVersion)
            throws IOException
    {
        super.load(pStream, pVersion);
        int aFrameCount = pStream.readShort();
        createFrames(aFrameCount);
        for (int i = 0; i < aFrameCount; i++) {
            int aIndex = pStream.readShort();
            SpriteFrame aFrame = (SpriteFrame)ResourceTable.getCurrent().getEntry(3, aIndex);
            children[i] = aFrame;
        }

        // Size is taken after the children are set, since it comes from their frame size.
        setSize(getFrameWidth(), getFrameHeight());
    }
}
