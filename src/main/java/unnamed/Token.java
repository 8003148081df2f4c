package unnamed;

public final class Token extends EventHandler {
    public short count;
    public int value;
    public byte[] data;

    public Token() {
        count = 0;
        value = 0;
        data = new byte[1];
    }

    public final boolean equals(final Object o) {
        // Throws ClassCastException for a non-Token argument.
        final Token token = (Token) o;
        return GameWrapper.isEqual(this.count, token.count) &&
                GameWrapper.isEqual(this.value, token.value) &&
                ByteUtil.equalBytes(this.data, token.data);
    }

    public final void handle(final DataWriter conn) {
        try {
            // Fields are written under tags 0, 1 and 2, the same tags the reading method uses.
            conn.writeShort(this.count, 0);
            conn.writeInt(this.value, 1);
            conn.writeObject(this.data, 2);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void handle(final DataReader module) {
        try {
            this.count = 0;
            // Each field is reset first, so when a read throws, the fields before it keep their
            // new values and the rest stay at their defaults.
            this.count = module.read(this.count, 0, true);
            this.value = 0;
            this.value = module.read(this.value, 1, true);
            (this.data = new byte[1])[0] = 0;
            this.data = (byte[]) module.readBytes(2, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
