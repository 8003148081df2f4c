/*
 * Holds one account record as public mutable fields: id, a remember-password flag, an optional
 * payload with a hasPayload flag, an icon index, a display label, auto-enter, last room and an
 * active flag.
 */
package unnamed;

public final class PacketInfo {
   public long accountId = 0L;
   public boolean rememberPassword = false;
   public boolean hasPayload = false;
   public byte[] payload = null;
   public int iconIndex = 0;
   public String label = "";
   public boolean autoEnter = true;
   /**
    * Defaults to -1; the no-argument constructor leaves every field at these defaults, so
    * hasPayload stays false and label stays empty until set directly.
    */
   public short lastRoom = -1;
   public boolean active = true;

   public PacketInfo() {
   }

   /**
    * An empty or null payload clears hasPayload; an empty or null label falls back to the
    * accountId as text, e.g. 1500 gives "1500".
    */
   public PacketInfo(long accountId, boolean rememberPassword, byte[] payload, int iconIndex, String label, boolean autoEnter, short lastRoom, boolean active) {
      this.accountId = accountId;
      this.rememberPassword = rememberPassword;
      this.active = active;
      this.payload = payload;
      if (this.payload != null && this.payload.length != 0) {
         this.hasPayload = true;
      } else {
         this.hasPayload = false;
      }

      this.iconIndex = iconIndex;
      if (label != null && label.length() != 0) {
         this.label = label;
      } else {
         this.label = Long.toString(accountId);
      }

      this.autoEnter = autoEnter;
      this.lastRoom = lastRoom;
   }
}
