/*
 * An EventHandler holding a request type, a status and a byte payload. The fields are written and
 * read one by one under tags 0, 1 and 2, and equality compares all three.
 */
package unnamed;

public final class Token extends EventHandler {
    public short requestType;
    public int status;
    public byte[] data;

    public Token() {
        requestType = 0;
        status = 0;
        data = new byte[1];
    }

    public final boolean equals(final Object o) {
        // Throws ClassCastException for a non-Token argument.
        final Token token = (Token) o;
        return GameWrapper.isEqual(this.requestType, token.requestType) &&
                GameWrapper.isEqual(this.status, token.status) &&
                ByteUtil.equalBytes(this.data, token.data);
    }

    /**
     * The tags 0, 1 and 2 must match the ones readFrom uses. A failure is printed and not
     * rethrown, so the caller cannot tell that a write was incomplete.
     */
    public final void writeTo(final DataWriter writer) {
        try {
            writer.writeShort(this.requestType, 0);
            writer.writeInt(this.status, 1);
            writer.writeObject(this.data, 2);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each field is reset just before its read. If a read throws, that field keeps its reset value
     * (0, 0, or a one-byte zero array) and later fields keep their old values.
     */
    public final void readFrom(final DataReader reader) {
        try {
            this.requestType = 0;
            this.requestType = reader.read(this.requestType, 0, true);
            this.status = 0;
            this.status = reader.read(this.status, 1, true);
            (this.data = new byte[1])[0] = 0;
            this.data = reader.readBytes(2, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
