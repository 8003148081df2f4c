package unnamed;

import java.util.Vector;

/**
 * Tagged packet: each field has a fixed tag from 0 to 9. Reading must use the same tags and types
 * as writing.
 */
public final class RoomInfoPacket extends EventHandler {
    public short channelType = 0;
    public int sessionId = 0;
    public byte protocolVersion = 0;
    public String appId = "";
    public String deviceId = "";
    public String screenSize = "";
    public String platformName = "";
    public long userId = 0L;
    public int gameId = 0;
    public Vector requests = new Vector();

    public final boolean equals(Object obj) {
        // The screenSize field is not compared.
        if (!(obj instanceof RoomInfoPacket)) {
            return false;
        }
        RoomInfoPacket _this = (RoomInfoPacket)obj;
        return GameWrapper.isEqual(this.channelType, _this.channelType) && GameWrapper.isEqual(this.sessionId, _this.sessionId) && GameWrapper.isEqual(this.protocolVersion, _this.protocolVersion) && this.appId.equals(_this.appId) && this.deviceId.equals(_this.deviceId) && this.platformName.equals(_this.platformName) && GameWrapper.isEqual(this.userId, _this.userId) && GameWrapper.isEqual(this.gameId, _this.gameId) && this.requests.equals(_this.requests);
    }

    public final void writeTo(DataWriter out) {
        try {
            out.writeShort(this.channelType, 0);
            out.writeInt(this.sessionId, 1);
            out.writeByte(this.protocolVersion, 2);
            out.writeString(this.appId, 3);
            out.writeString(this.deviceId, 4);
            out.writeString(this.platformName, 5);
            out.writeString(this.screenSize, 6);
            // Only the low 32 bits are written. Reading masks them back as unsigned, so a stored
            // -1 comes back as 4294967295.
            out.writeInt((int)this.userId, 7);
            out.writeInt(this.gameId, 8);
            out.writeVector(this.requests, 9);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public final void readFrom(DataReader bundle) {
        try {
            this.channelType = 0;
            this.channelType = bundle.read(this.channelType, 0, true);
            this.sessionId = 0;
            this.sessionId = bundle.read(this.sessionId, 1, true);
            this.protocolVersion = 0;
            this.protocolVersion = bundle.read(this.protocolVersion, 2, true);
            this.appId = "";
            this.appId = bundle.read(this.appId, 3, true);
            this.deviceId = "";
            this.deviceId = bundle.read(this.deviceId, 4, true);
            this.platformName = "";
            this.platformName = bundle.read(this.platformName, 5, true);
            this.screenSize = "";
            this.screenSize = bundle.read(this.screenSize, 6, true);
            this.userId = 0L;
            this.userId = bundle.read((int)this.userId, 7, true) & 4294967295L;
            this.gameId = 0;
            this.gameId = bundle.read(this.gameId, 8, true);
            this.requests = new Vector();
            // The single ByteRecord tells the reader the vector's element type.
            this.requests.addElement(new ByteRecord());
            this.requests = (Vector)bundle.read(this.requests, 9, true);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
