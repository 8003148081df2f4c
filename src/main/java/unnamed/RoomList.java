package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

/**
 * The hall's room list. The server sends it again only when its stamp is newer than the stored
 * room version, so the list is kept in a record store beside that version and read back on the
 * first use after a start.
 */
public final class RoomList {
	private static String roomListKey = "RMS_RoomList";
	/**
	 * Null means not yet read from the store in this run.
	 */
	private static Vector rooms = null;

	/**
	 * Replaces the rooms and stores them; a null element (a room that failed to decode) is kept as
	 * an empty record so the indexes stay the same.
	 */
	public static void setRooms(Vector list) {
		// A null list is stored as an empty one.
		rooms = list != null ? list : new Vector();
		byte[][] records = new byte[rooms.size()][];
		for (int i = 0; i < rooms.size(); i++) {
			ConnectionParams room = (ConnectionParams) rooms.elementAt(i);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			try {
				// A null room becomes an empty record, which loadRooms turns back into null, so
				// indexes are kept.
				if (room != null) {
					out.writeInt(room.roomId);
					// Null strings are stored as "", so they come back as "" rather than null.
					out.writeUTF(room.label != null ? room.label : "");
					out.writeUTF(room.prefix != null ? room.prefix : "");
					out.writeUTF(room.suffix != null ? room.suffix : "");
					out.writeUTF(room.tag != null ? room.tag : "");
					out.writeInt(room.flags);
				}
			} catch (Exception e) {
			}
			records[i] = bytes.toByteArray();
		}
		DataReader.saveRecords(roomListKey, records);
	}

	public static Vector getRooms() {
		if (rooms == null)
			rooms = loadRooms();
		return rooms;
	}

	public static int size() {
		return getRooms().size();
	}

	public static ConnectionParams getRoom(int index) {
		Vector list = getRooms();
		// This returns null out of range, and also for a room that failed to decode.
		if (index < 0 || index >= list.size())
			return null;
		return (ConnectionParams) list.elementAt(index);
	}

	private static Vector loadRooms() {
		Vector list = new Vector();
		// The fields must be read in the order setRooms writes them.
		byte[][] records = DataReader.loadRecords(roomListKey);
		for (int i = 0; records != null && i < records.length; i++) {
			ConnectionParams room = null;
			if (records[i] != null && records[i].length > 0) {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(records[i]));
				try {
					room = new ConnectionParams();
					room.roomId = in.readInt();
					room.label = in.readUTF();
					room.prefix = in.readUTF();
					room.suffix = in.readUTF();
					room.tag = in.readUTF();
					room.flags = in.readInt();
				} catch (Exception e) {
					// A short or corrupt record becomes a null entry instead of being dropped, so
					// later rooms keep their indexes.
					room = null;
				}
			}
			list.addElement(room);
		}
		return list;
	}
}
