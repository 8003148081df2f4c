/*
 * Record of three ints serialized through DataWriter and DataReader under tags 0, 1 and 2, and
 * compared field by field in equals through GameWrapper.isEqual.
 */
package unnamed;

public final class Rgb extends EventHandler
{
    public int gameId;
    public int resourceId;
    public int blue;

    public Rgb()
    {
        gameId = 0;
        resourceId = 0;
        blue = 0;
    }


    public final boolean equals(Object other) {
        // null or any non-Rgb object compares unequal.
        if (!(other instanceof Rgb)) {
            return false;
        }
        Rgb that = (Rgb) other;
        return GameWrapper.isEqual(gameId, that.gameId)
                && GameWrapper.isEqual(resourceId, that.resourceId)
                && GameWrapper.isEqual(blue, that.blue);
    }


    public final void writeTo(DataWriter out)
    {
        try {
            out.writeInt(gameId,0);
            out.writeInt(resourceId,1);
            // Tags 0 to 2 must match the tags used in readFrom.
            out.writeInt(blue, 2);
        }
        catch (Exception err) {
            // Failures are printed and not rethrown, so a failed write stops at the failing tag.
            err.printStackTrace();
        }
    }


    public final void readFrom(DataReader in)
    {
        try {
            // Each field is reset to 0 just before its own read, so 0 is the default passed in. If
            // a read throws, later fields keep their earlier values.
            gameId = 0;
            gameId = in.read(gameId,0,true);
            resourceId = 0;
            resourceId = in.read(resourceId,1,true);
            blue = 0;
            blue = in.read(blue,2,true);
        }
        catch (Exception err) {
            err.printStackTrace();
        }
    }

}
