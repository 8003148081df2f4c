/*
 * Serialises a six-field record through DataWriter and DataReader with tags 0 to 5, which writeTo
 * and readFrom must keep in step. readFrom zeroes each field before reading it and gives each
 * vector a one-element sample, a ShortPair or a one-byte array, before taking the Vector the
 * reader returns.
 */
package unnamed;

import java.util.Vector;

public final class ItemListData extends EventHandler {
	public int sequence = 0;
	public long accountId = 0L;
	public int count = 0;
	private int flags = 0;
	public Vector itemList = new Vector();
	public Vector blobList = new Vector();
	public final boolean equals(Object other) {
		// other must be an ItemListData; other types throw ClassCastException and null throws
		// NullPointerException.
		ItemListData data = (ItemListData) other;
		return GameWrapper.isEqual(this.sequence, data.sequence)
				&& GameWrapper.isEqual(this.accountId, data.accountId)
				&& GameWrapper.isEqual(this.count, data.count)
				&& GameWrapper.isEqual(this.flags, data.flags)
				&& this.itemList.equals(data.itemList)
				&& this.blobList.equals(data.blobList);
	}

	public final void writeTo(DataWriter writer) {
		try {
			writer.writeInt(this.sequence, 0);
			// The accountId is written as its low 32 bits only.
			writer.writeInt((int) this.accountId, 1);
			writer.writeInt(this.count, 2);
			writer.writeInt(this.flags, 3);
			writer.writeObject(this.itemList, 4);
			writer.writeObject(this.blobList, 5);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public final void readFrom(DataReader reader) {
		try {
			this.sequence = 0;
			this.sequence = reader.read(this.sequence, 0, true);
			this.accountId = 0L;
			// The mask zero-extends the 32-bit value, so a stored -1 becomes 4294967295.
			this.accountId = reader.read((int) this.accountId, 1, true)
					& 4294967295L;
			this.count = 0;
			this.count = reader.read(this.count, 2, true);
			this.flags = 0;
			this.flags = reader.read(this.flags, 3, true);
			this.itemList = new Vector();
			this.itemList.addElement(new ShortPair());
			this.itemList = (Vector) reader.read(this.itemList, 4, true);
			this.blobList = new Vector();
			byte[] emptyBlob;
			(emptyBlob = new byte[1])[0] = 0;
			this.blobList.addElement(emptyBlob);
			this.blobList = (Vector) reader.read(this.blobList, 5, true);
		} catch (Exception e) {
			// After a failure, fields read before it hold new values and later ones keep their old
			// ones.
			e.printStackTrace();
		}

	}
}
