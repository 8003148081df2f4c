package unnamed;

/**
 * Record of eight fields serialized by tag 0 to 7; the tag order in both handle methods must stay
 * in step.
 */
public final class SaveRecord extends EventHandler
{
    private int kind;
    private String title;
    public String url;
    public String label;
    private String token;
    public int start;
    public int end;
    private String note;

    /**
     * Strings start empty rather than null so equals can call equals on them without a null check.
     */
    public SaveRecord()
    {
        kind = 0;
        title = "";
        url = "";
        label = "";
        token = "";
        start = 0;
        end = 0;
        note = "";
    }


    public final boolean equals(Object other)
    {
        // Casts without a type check, so a non-SaveRecord argument throws ClassCastException and
        // null throws NullPointerException.
        SaveRecord that = (SaveRecord)other;
        return
                GameWrapper.isEqual(kind, that.kind)
            &&title.equals(that.title)
            && url.equals(that.url)
            && label.equals(that.label)
            && token.equals(that.token)
            && GameWrapper.isEqual(start, that.start)
            && GameWrapper.isEqual(end, that.end)
            && note.equals(that.note);
    }



    /**
     * Writes each field under its tag; any failure is printed and swallowed, leaving the output
     * possibly partial.
     */
    public final void handle(DataWriter out)
    {
        try {
            out.writeInt(kind, 0);
            out.writeObject(title, 1 );
            out.writeObject( url, 2 );
            out.writeObject( label, 3 );
            out.writeObject( token, 4 );
            out.writeInt(start, 5);
            out.writeInt( end, 6 );
            out.writeObject( note, 7 );
        }
        catch (Exception err) {
            err.printStackTrace();
        }
    }


    /**
     * Each field is reset to its default before reading so a failed read leaves a default, not the
     * previous value.
     */
    public final void handle(DataReader in)
    {
        try {
            kind = 0;
            kind = in.read(kind, 0, true);
            title = "";
            title = in.read( title, 1, true );
            url = "";
            url = in.read( url, 2, true );
            label = "";
            label = in.read( label, 3, true );
            token = "";
            token = in.read( token, 4, true );
            start = 0;
            start = in.read(start, 5, true);
            end = 0;
            end = in.read(end, 6, true);
            note = "";
            note = in.read( note, 7, true );
        }
        catch (Exception err) {
            err.printStackTrace();
        }
    }

}
