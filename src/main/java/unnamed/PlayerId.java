/*
 * Identifies a player by account and server ids, compared in equals and serialized as fields 0 and
 * 1 of the writer and reader.
 */
package unnamed;

public final class PlayerId extends EventHandler {
	
	public long accountId = 0L;
	
	public int serverId = 0;

	public final boolean equals(Object o) {
		PlayerId other = (PlayerId) o;
		if (GameWrapper.isEqual(accountId, other.accountId) && GameWrapper.isEqual(serverId,other.serverId)) 
			return true;
		return false;
	}

	public final void writeTo(DataWriter writer) {
		try {
			// Only the low 32 bits of accountId are written.
			writer.writeInt((int) accountId,0);
			writer.writeInt(serverId, 1);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void readFrom(DataReader reader) {
		try {
			accountId = 0L;
			// The mask restores the unsigned 32-bit id written by writeTo(DataWriter).
			accountId = reader.read((int) accountId, 0, true) & 0xffffffffL;
			serverId = 0;
			serverId = reader.read(serverId, 1, true);
		} catch (Exception e) {
			// A failed read is printed and leaves the fields already assigned.
			e.printStackTrace();
		}
	}
}
