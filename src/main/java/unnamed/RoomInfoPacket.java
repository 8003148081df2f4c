package unnamed;

import java.util.Vector;

/**
 * Tagged packet: each field has a fixed tag from 0 to 9. Reading must use the same tags and types
 * as writing.
 */
public final class RoomInfoPacket extends EventHandler {
    public short code = 0;
    public int sessionId = 0;
    public byte flag = 0;
    public String token = "";
    public String account = "";
    public String password = "";
    public String version = "";
    public long fileSize = 0L;
    public int clientType = 0;
    public Vector items = new Vector();

    public final boolean equals(Object obj) {
        // The password field is not compared.
        if (!(obj instanceof RoomInfoPacket)) {
            return false;
        }
        RoomInfoPacket _this = (RoomInfoPacket)obj;
        return GameWrapper.isEqual(this.code, _this.code) && GameWrapper.isEqual(this.sessionId, _this.sessionId) && GameWrapper.isEqual(this.flag, _this.flag) && this.token.equals(_this.token) && this.account.equals(_this.account) && this.version.equals(_this.version) && GameWrapper.isEqual(this.fileSize, _this.fileSize) && GameWrapper.isEqual(this.clientType, _this.clientType) && this.items.equals(_this.items);
    }

    public final void handle(DataWriter out) {
        try {
            out.writeShort(this.code, 0);
            out.writeInt(this.sessionId, 1);
            out.writeByte(this.flag, 2);
            out.writeString(this.token, 3);
            out.writeString(this.account, 4);
            out.writeString(this.version, 5);
            out.writeString(this.password, 6);
            // Only the low 32 bits are written. Reading masks them back as unsigned, so a stored
            // -1 comes back as 4294967295.
            out.writeInt((int)this.fileSize, 7);
            out.writeInt(this.clientType, 8);
            out.writeVector(this.items, 9);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public final void handle(DataReader bundle) {
        try {
            this.code = 0;
            this.code = bundle.read(this.code, 0, true);
            this.sessionId = 0;
            this.sessionId = bundle.read(this.sessionId, 1, true);
            this.flag = 0;
            this.flag = bundle.read(this.flag, 2, true);
            this.token = "";
            this.token = bundle.read(this.token, 3, true);
            this.account = "";
            this.account = bundle.read(this.account, 4, true);
            this.version = "";
            this.version = bundle.read(this.version, 5, true);
            this.password = "";
            this.password = bundle.read(this.password, 6, true);
            this.fileSize = 0L;
            this.fileSize = (long)bundle.read((int)this.fileSize, 7, true) & 4294967295L;
            this.clientType = 0;
            this.clientType = bundle.read(this.clientType, 8, true);
            this.items = new Vector();
            // The single ByteRecord tells the reader the vector's element type.
            ByteRecord ream = new ByteRecord();
            this.items.addElement(ream);
            this.items = (Vector)bundle.read(this.items, 9, true);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
