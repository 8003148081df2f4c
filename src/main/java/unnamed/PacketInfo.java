package unnamed;

public final class PacketInfo {
   public long timestamp = 0L;
   public boolean encrypted = false;
   public boolean hasPayload = false;
   public byte[] payload = null;
   public int msgType = 0;
   public String label = "";
   public boolean enabled = true;
   public short code = -1;
   public boolean active = true;

   public PacketInfo() {
   }

   /**
    * An empty or null payload clears hasPayload; an empty or null label falls back to the
    * timestamp as text, e.g. 1500 gives "1500".
    */
   public PacketInfo(long timestamp, boolean encrypted, byte[] payload, int msgType, String label, boolean enabled, short code, boolean active) {
      this.timestamp = timestamp;
      this.encrypted = encrypted;
      this.active = active;
      this.payload = payload;
      if (this.payload != null && this.payload.length != 0) {
         this.hasPayload = true;
      } else {
         this.hasPayload = false;
      }

      this.msgType = msgType;
      if (label != null && label.length() != 0) {
         this.label = label;
      } else {
         this.label = Long.toString(timestamp);
      }

      this.enabled = enabled;
      this.code = code;
   }
}
