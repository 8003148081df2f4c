/*
 * Plain data record with five string and three int fields, serialized through DataWriter and
 * DataReader. The constructor starts every string at "" and every int at 0, and equals compares
 * all eight fields: the strings with String.equals and the ints with GameWrapper.isEqual. Only
 * fileName, downloadUrl, minVersion and maxVersion are public.
 */
package unnamed;

/**
 * Record of eight fields serialized by tag 0 to 7; the tag order in writeTo and readFrom must stay
 * in step.
 */
public final class SaveRecord extends EventHandler
{
    private int kind;
    private String title;
    public String fileName;
    public String downloadUrl;
    private String token;
    public int minVersion;
    public int maxVersion;
    private String note;

    public SaveRecord()
    {
        kind = 0;
        title = "";
        fileName = "";
        downloadUrl = "";
        token = "";
        minVersion = 0;
        maxVersion = 0;
        note = "";
    }


    public final boolean equals(Object other)
    {
        // Callers must pass a non-null SaveRecord: the cast throws ClassCastException for other
        // types, and null fails on that.kind.
        SaveRecord that = (SaveRecord)other;
        return
                GameWrapper.isEqual(kind, that.kind)
            &&title.equals(that.title)
            && fileName.equals(that.fileName)
            && downloadUrl.equals(that.downloadUrl)
            && token.equals(that.token)
            && GameWrapper.isEqual(minVersion, that.minVersion)
            && GameWrapper.isEqual(maxVersion, that.maxVersion)
            && note.equals(that.note);
    }



    public final void writeTo(DataWriter out)
    {
        try {
            out.writeInt(kind, 0);
            out.writeObject(title, 1 );
            out.writeObject( fileName, 2 );
            out.writeObject( downloadUrl, 3 );
            out.writeObject( token, 4 );
            out.writeInt(minVersion, 5);
            out.writeInt( maxVersion, 6 );
            out.writeObject( note, 7 );
        }
        catch (Exception err) {
            // Failures are printed and not rethrown, so the output stops at the failing tag.
            err.printStackTrace();
        }
    }


    public final void readFrom(DataReader in)
    {
        try {
            // Each field is reset to its default just before its own read, and that default is
            // what gets passed in. If a read throws, the fields after it keep whatever values they
            // held before.
            kind = 0;
            kind = in.read(kind, 0, true);
            title = "";
            title = in.read( title, 1, true );
            fileName = "";
            fileName = in.read( fileName, 2, true );
            downloadUrl = "";
            downloadUrl = in.read( downloadUrl, 3, true );
            token = "";
            token = in.read( token, 4, true );
            minVersion = 0;
            minVersion = in.read(minVersion, 5, true);
            maxVersion = 0;
            maxVersion = in.read(maxVersion, 6, true);
            note = "";
            note = in.read( note, 7, true );
        }
        catch (Exception err) {
            err.printStackTrace();
        }
    }

}
