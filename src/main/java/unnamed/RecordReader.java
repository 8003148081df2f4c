package unnamed;

import java.io.EOFException;
import java.io.IOException;

public final class RecordReader {

	public static int nextId = 20100;

	public static int reserved = 0;

	public static int nextId(){
		nextId +=1;
		return nextId;
	}

	public static GameIcon readRecord(DataReader reader) {
		long id;
		String name;
		byte typeId;
		short iconIndex;
		short quality;
		int price;
		int count;
		int slot;
		short extra1;
		short extra2;
		short extra3;
		try {
			// Masked so the unsigned 32-bit value survives in the long, e.g. -1 becomes
			// 4294967295.
			id = reader.readInt() & 0xffffffffL;
			name = readString(reader, reader.readShort());
			typeId = reader.readByte();
			iconIndex = reader.readShort();
			short rawCount;
			// Not a multiple of 3: quality is rawCount/3 + 86, e.g. 7 gives 88. A multiple of 3
			// gives rawCount/3, reset to 0 when it is 100 or more.
			if ((rawCount = reader.readShort()) % 3 != 0)
				quality = (short) (rawCount / 3 + 86);
			else if ((quality = (short) (rawCount / 3)) >= 100)
				quality = 0;
			price = reader.readInt();
			count = reader.readInt();
			slot = reader.readInt();
			extra1 = reader.readShort();
			extra2 = (short) reader.readUnsignedByte();
			extra3 = (short) reader.readUnsignedByte();
			// Trailing byte is read only to consume it.
			reader.readUnsignedByte();
		}
		catch (IOException e) {
			// Any read failure, including a short record, yields null rather than a partial icon.
			return null;
		}
		return new GameIcon(id, name, typeId, iconIndex, quality, price, count,
				slot, extra1, extra2, extra3);
	}
    
     /**
      * Reads len bytes as UTF-16; zero characters are dropped from the result. A non-positive
      * length returns an empty string without reading.
      */
     public static String readString(DataReader reader, short len)
			throws EOFException {
		if (len <= 0) 
			return "";
		byte[] bytes = new byte[len];
		for (int i = 0; i < len; i++)
		    bytes[i] = reader.readByte();
		StringBuffer buffer = new StringBuffer();
		// An odd len leaves its last byte unused.
		char[] chars = new char[len / 2];
		decodeChars(bytes, 0, chars, bytes.length / 2);
		for (int i = 0; i < chars.length; i++) {
			if (chars[i] != 0)
				buffer.append(chars[i]);
		}
		return buffer.toString();
	}

    private static short readBigEndianShort(byte[] bytes, int offset) {
		long high;
		long low;
		try {
			long value;
			if (bytes[offset] >= 0)
			 value = bytes[offset];
			else
				value = 256 + bytes[offset];
			high = value << 8;
			if (bytes[offset + 1] >= 0)
			    low = bytes[offset + 1];
			else
				low = 256 + bytes[offset + 1];
		} catch (Exception e) {
			// An out-of-range offset yields '*' instead of throwing.
			return 42;// '*'
		}
		return (short) (high + low);
	}

	private static short readLittleEndianShort(byte[] bytes, int offset) {
		long high;
		long low;
		try {
			long value;
			if (bytes[offset + 1] >= 0)
				value = bytes[offset + 1];
			else
				value = 256 + bytes[offset + 1];
			high = value << 8;
			if (bytes[offset] >= 0)
				low = bytes[offset];
			else
				low = 256 + bytes[offset];
		} catch (Exception e) {
			return 42; // '*'
		}
		return (short) (high + low);
	}

	private static void decodeChars(byte[] bytes, int offset, char[] chars,
			int count) {
		try {
			short marker;
			// the first two bytes may be a byte-order mark
			if ((marker = readBigEndianShort(bytes, 0)) == -1) {
				for (int j = 1; j < count; j++)
					chars[j - 1] = (char) readBigEndianShort(bytes, 0 + (j << 1));
			} else if (marker == -2) {
				for (int j = 1; j < count; j++)
					chars[j - 1] = (char) readLittleEndianShort(bytes, 0 + (j << 1));
			} else {
				for (int j = 0; j < count; j++)
					chars[j] = (char) readLittleEndianShort(bytes, 0 + (j << 1));
			}
			// The final slot is cleared, which drops the last character when no mark was present.
			if (count > 1)
				chars[count - 1] = '\0';
		} catch (Exception e) {
			for (int j = 0; j < count; j++)
				chars[j] = '*';
		}
	}
}
