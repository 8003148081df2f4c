package unnamed;

public final class ShortPair extends EventHandler {
	public short firstId = 0;
	public short secondId = 0;
	/**
	 * Casts without a type check, so a non-ShortPair argument throws ClassCastException.
	 */
	public final boolean equals(Object other) {
		ShortPair pair = (ShortPair) other;
		return GameWrapper.isEqual(this.firstId, pair.firstId) && GameWrapper.isEqual(this.secondId, pair.secondId);
	}

	public final void handle(DataWriter writer) {
		try {
			writer.writeShort(this.firstId, 0);
			writer.writeShort(this.secondId, 1);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public final void handle(DataReader store) {
		try {
			// Fields are reset to zero before each read so a failed read leaves zero, not stale
			// data.
			this.firstId = 0;
			this.firstId = (short) store.read(this.firstId, 0, true);
			this.secondId = 0;
			this.secondId = (short) store.read(this.secondId, 1, true);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
