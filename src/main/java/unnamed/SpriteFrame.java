/*
 * Looping animation whose frames are layout sprites. load reads the base sprite data, then a short
 * frame count and one short index per frame into type-2 entries of ResourceTable.getCurrent(), and
 * finally sizes itself to the frame size.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class SpriteFrame extends AnimatedSprite
{
    public SpriteFrame()
    {
        loop = true;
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
            LayoutSprite aLayout = (LayoutSprite)ResourceTable.getCurrent().getEntry(2, aIndex);
            children[i] = aLayout;
        }

        // Sizing comes after the children are filled, because the frame size is read from them.
        setSize(getFrameWidth(), getFrameHeight());
    }
}
