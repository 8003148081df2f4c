package unnamed;

/**
 * Colour triple serialized under tags 0, 1 and 2.
 */
public final class Rgb extends EventHandler
{
    public int red;
    public int green;
    public int blue;

    public Rgb()
    {
        red = 0;
        green = 0;
        blue = 0;
    }


    public final boolean equals(Object other) {
        if (!(other instanceof Rgb)) {
            return false;
        }
        Rgb that = (Rgb) other;
        return GameWrapper.isEqual(red, that.red)
                && GameWrapper.isEqual(green, that.green)
                && GameWrapper.isEqual(blue, that.blue);
    }


    public final void handle(DataWriter out)
    {
        try {
            out.writeInt(red,0);
            out.writeInt(green,1);
            out.writeInt(blue, 2);
        }
        catch (Exception err) {
            err.printStackTrace();
        }
    }


    /**
     * Each component falls back to 0 when its read fails; the error is printed, not thrown.
     */
    public final void handle(DataReader in)
    {
        try {
            red = 0;
            red = in.read(red,0,true);
            green = 0;
            green = in.read(green,1,true);
            blue = 0;
            blue = in.read(blue,2,true);
        }
        catch (Exception err) {
            err.printStackTrace();
        }
    }

}
