/*
 * Serialises a pair of shorts under tags 0 and 1, which writeTo and readFrom must keep matching;
 * readFrom zeroes each field before reading it.
 */
package unnamed;

public final class ShortPair extends EventHandler {
	public short command = 0;
	public short secondId = 0;
	public final boolean equals(Object other) {
		// other must be a ShortPair, or the cast throws ClassCastException.
		ShortPair pair = (ShortPair) other;
		return GameWrapper.isEqual(this.command, pair.command) && GameWrapper.isEqual(this.secondId, pair.secondId);
	}

	public final void writeTo(DataWriter writer) {
		try {
			writer.writeShort(this.command, 0);
			writer.writeShort(this.secondId, 1);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public final void readFrom(DataReader reader) {
		try {
			this.command = 0;
			this.command = reader.read(this.command, 0, true);
			this.secondId = 0;
			this.secondId = reader.read(this.secondId, 1, true);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
