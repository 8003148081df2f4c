/*
 * Parses fixed-layout records from a DataReader into GameIcon objects and decodes length-prefixed
 * two-byte-character names, whose byte order depends on a leading marker. readRecord reads each
 * field in sequence and returns null on any IOException, including the EOFException that
 * readString can throw. nextId hands out increasing ids from a static counter.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;

public final class RecordReader {

	public static int nextId = 20100;

	public static int reserved = 0;

	/**
	 * Pre-increments, so the first call returns 20101.
	 */
	public static int nextId(){
		nextId +=1;
		return nextId;
	}

	public static GameIcon readRecord(DataReader reader) {
		long id;
		String name;
		byte state;
		short iconIndex;
		short seatIndex;
		int score;
		int flags;
		int winRate;
		short level;
		short expireTime;
		short rank;
		try {
			id = reader.readInt() & 0xffffffffL;
			name = readString(reader, reader.readShort());
			state = reader.readByte();
			iconIndex = reader.readShort();
			short rawCount;
			// Not a multiple of 3: seatIndex is rawCount/3 + 86, e.g. 7 gives 88. A multiple of 3
			// gives rawCount/3, reset to 0 when it is 100 or more.
			if ((rawCount = reader.readShort()) % 3 != 0)
				seatIndex = (short) (rawCount / 3 + 86);
			else if ((seatIndex = (short) (rawCount / 3)) >= 100)
				seatIndex = 0;
			score = reader.readInt();
			flags = reader.readInt();
			winRate = reader.readInt();
			level = reader.readShort();
			expireTime = (short) reader.readUnsignedByte();
			rank = (short) reader.readUnsignedByte();
			// A final unsigned byte is consumed but not stored.
			reader.readUnsignedByte();
		}
		catch (IOException e) {
			return null;
		}
		return new GameIcon(id, name, state, iconIndex, seatIndex, score, flags,
				winRate, level, expireTime, rank);
	}
    
     public static String readString(DataReader reader, short len)
			throws EOFException {
		if (len <= 0) 
			return "";
		byte[] bytes = new byte[len];
		for (int i = 0; i < len; i++)
		    bytes[i] = reader.readByte();
		StringBuffer buffer = new StringBuffer();
		// An odd length leaves its last byte unused; zero characters are dropped below, including
		// the one decodeChars writes in the last slot.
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
			// Bytes are widened as unsigned, e.g. 0x12 0x80 gives 0x1200 + 128 = 0x1280; an index
			// past the array yields 42.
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
				// Marker -1 (two 0xFF bytes) and -2 (0xFF then 0xFE) skip the first pair and shift
				// the rest down one slot; with any other marker every pair is read low byte first.
				for (int j = 1; j < count; j++)
					chars[j - 1] = (char) readBigEndianShort(bytes, 0 + (j << 1));
			} else if (marker == -2) {
				for (int j = 1; j < count; j++)
					chars[j - 1] = (char) readLittleEndianShort(bytes, 0 + (j << 1));
			} else {
				for (int j = 0; j < count; j++)
					chars[j] = (char) readLittleEndianShort(bytes, 0 + (j << 1));
			}
			if (count > 1)
				chars[count - 1] = '\0';
		} catch (Exception e) {
			for (int j = 0; j < count; j++)
				chars[j] = '*';
		}
	}
}
