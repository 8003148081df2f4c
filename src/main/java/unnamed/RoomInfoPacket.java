/*
 * Request envelope that EventDispatcher.configure sends: session, device and account fields plus a
 * vector of sub-requests, written as tagged fields. writeTo and readFrom use the same tags, 0 to
 * 9, in the same order, so a field added to one must be added to the other with the same tag.
 */
package unnamed;

import java.util.Vector;

public final class RoomInfoPacket extends EventHandler {
    public short channelType = 0;
    public int sessionId = 0;
    public byte protocolVersion = 0;
    public String appId = "";
    public String deviceId = "";
    public String screenSize = "";
    public String platformName = "";
    /**
     * Held as a long but written as a 32-bit int, so only the low 32 bits are sent.
     */
    public long accountId = 0L;
    public int gameId = 0;
    public Vector requests = new Vector();

    public final boolean equals(Object obj) {
        // The screenSize field is not compared.
        if (!(obj instanceof RoomInfoPacket)) {
            return false;
        }
        RoomInfoPacket other = (RoomInfoPacket)obj;
        return GameWrapper.isEqual(this.channelType, other.channelType) && GameWrapper.isEqual(this.sessionId, other.sessionId) && GameWrapper.isEqual(this.protocolVersion, other.protocolVersion) && this.appId.equals(other.appId) && this.deviceId.equals(other.deviceId) && this.platformName.equals(other.platformName) && GameWrapper.isEqual(this.accountId, other.accountId) && GameWrapper.isEqual(this.gameId, other.gameId) && this.requests.equals(other.requests);
    }

    /**
     * An exception is printed and stops the writing, so the output keeps only the fields written
     * before the one that failed.
     */
    public final void writeTo(DataWriter out) {
        try {
            out.writeShort(this.channelType, 0);
            out.writeInt(this.sessionId, 1);
            out.writeByte(this.protocolVersion, 2);
            out.writeString(this.appId, 3);
            out.writeString(this.deviceId, 4);
            out.writeString(this.platformName, 5);
            out.writeString(this.screenSize, 6);
            out.writeInt((int)this.accountId, 7);
            out.writeInt(this.gameId, 8);
            out.writeVector(this.requests, 9);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Each field is reset to its default before it is read, and that default is what the reader
     * receives along with the tag. An exception stops the reading, leaving the field being read at
     * its default and later fields unchanged.
     */
    public final void readFrom(DataReader reader) {
        try {
            this.channelType = 0;
            this.channelType = reader.read(this.channelType, 0, true);
            this.sessionId = 0;
            this.sessionId = reader.read(this.sessionId, 1, true);
            this.protocolVersion = 0;
            this.protocolVersion = reader.read(this.protocolVersion, 2, true);
            this.appId = "";
            this.appId = reader.read(this.appId, 3, true);
            this.deviceId = "";
            this.deviceId = reader.read(this.deviceId, 4, true);
            this.platformName = "";
            this.platformName = reader.read(this.platformName, 5, true);
            this.screenSize = "";
            this.screenSize = reader.read(this.screenSize, 6, true);
            this.accountId = 0L;
            // The mask makes the stored int unsigned, so a stored -1 comes back as 4294967295
            // rather than -1.
            this.accountId = reader.read((int)this.accountId, 7, true) & 4294967295L;
            this.gameId = 0;
            this.gameId = reader.read(this.gameId, 8, true);
            this.requests = new Vector();
            // The single empty ByteRecord gives the reader the element type for tag 9, as
            // SaveRecord does in EventDispatcher.handleResponse. The decoded vector then replaces
            // this one.
            this.requests.addElement(new ByteRecord());
            this.requests = (Vector)reader.read(this.requests, 9, true);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
