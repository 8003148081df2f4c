package unnamed;

/**
 * Writes values into a growing byte array in big-endian order, with methods to fill in
 * length fields before the array is returned.
 */
public final class ByteWriter {

	/**
	 * Packet data. The array is replaced by a larger one when it becomes full.
	 */
	private byte[] buffer = new byte[100];

	/**
	 * Length and mark. The length is the number of bytes written. The mark is the position
	 * at which the length of the following data is written by toFramedByteArray.
	 */
	private int length, mark;
	
	/**
	 * Saves one byte to the internal packet array. The output array size is increased by
	 * doubling when it becomes full.
	 * 
	 * @param b Byte value (lower eight bits).
	 */
	private void appendByte(int b) {
		// Growing by doubling keeps appends amortized constant; the maximum covers the one-byte
		// case when the buffer is empty of room.
		int temp = length + 1;
		// allocate a new byte array if the current one is full (like StringBuffer)
		if (temp > buffer.length) {
			// Example: a full 100-byte buffer grows to 200 bytes.
			byte[] bufferCopy = new byte[Math.max(buffer.length << 1, temp)];
			System.arraycopy(buffer, 0, bufferCopy, 0, length);
			buffer = bufferCopy;
		}

		// concatenate new byte w/truncation
		buffer[length] = (byte)b;
 		length = temp;
	}

	/**
	 * Writes the number of written bytes into bytes 1 to 4 and returns the written bytes.
	 *
	 * @return The internal array if it is exactly full, otherwise a copy of the written
	 * bytes.
	 */
	public final byte[] toByteArray() {
		// set the length as 4 bytes (32 bits), most significant byte first
		buffer[1] = (byte)(length >>> 24);
		buffer[2] = (byte)(length >>> 16);
		buffer[3] = (byte)(length >>>  8);
		buffer[4] = (byte)(length >>>  0);

		// the original buffer length is exactly correct if packet is completely filled so
		// return it, otherwise create and return a new packet array of the correct size
		if (buffer.length == length) return buffer;
	 	byte[] bufferCopy = new byte[length];
	 	System.arraycopy(buffer, 0, bufferCopy, 0, length);
	 	return bufferCopy;
	}

	/**
	 * Writes one byte to the output packet using the eight lowest-order bits and ignoring
	 * all the highest-order bits.
	 *
	 * @param b Byte value containing a value to send.
	 */
	public final void writeByte(int b) {
		appendByte(b);
	}

	/**
	 * Writes two bytes to the output packet using the most significant bytes first.
	 *
	 * @param s Short or halfword value containing a value to send.
	 */
	public final void writeShort(int s) {
		appendByte(0xFF & (s >>> 8));
		appendByte(0xFF & (s >>> 0));
	}

	/**
	 * Writes four bytes to the output packet using the most significant bytes first.
	 *
	 * @param i Integer value containing a value to send.
	 */
	public final void writeInt(int i) {
		// The top byte needs no mask since the unsigned shift leaves only eight bits.
		appendByte(i >>> 24);
		appendByte(0xFF & (i >>> 16));
		appendByte(0xFF & (i >>>  8));
		appendByte(0xFF & (i >>>  0));
	}

	/**
	 * Writes a UTF-8 encoded string preceded by its byte length as two bytes.
	 *
	 * @param str String to write to output stream.
	 */
	public final void writeUtf(String str) {
		// write the string as an empty marker if it is missing
		if (str == null) {
			// Null and empty strings are both written as a zero length, so a reader cannot tell
			// them apart.
			writeShort(0);
		}
		// write the string if it exists
		else {
			byte[] strarray = toUtf8(str);
			if (strarray != null) {
				// Strings longer than 65535 UTF-8 bytes have their length truncated to 16 bits,
				// making the written length disagree with the bytes that follow.
				writeShort(strarray.length);
				write(strarray, 0, strarray.length);
			}
			else {
				writeShort(0);
			}
		}
	}

	/**
	 * Writes a UTF-8 encoded string preceded by its byte length as four bytes; null is
	 * written as a zero length.
	 *
	 * @param str String to write to output stream.
	 */
	public final void writeLongString(String str) {
		byte[] strarray = toUtf8(str);
		writeInt(strarray == null ? 0 : strarray.length);
		if (strarray != null) write(strarray, 0, strarray.length);
	}

	/**
	 * Returns a byte array representation of a string value using the UTF-8 character
	 * encoding set, falling back to the default encoding.
	 *
	 * @param str String to convert to a byte array.
	 * @return Byte array of the string, or null if the string is null.
	 */
	private static byte[] toUtf8(String str) {
		// must have a string to execute method
		if (str == null) return null;
		try {
			// The lower-case name is tried next since some platforms only accept one spelling.
			return str.getBytes("UTF-8");
		}
		catch (Exception e) {
			try {
				return str.getBytes("utf-8");
			}
			catch (Exception ex) {
				// ignore exceptions and return the byte array using the default set
				return str.getBytes();
			}
		}
	}

	/**
	 * Writes a byte array to the data output stream.
	 *
	 * @param output Byte array to write to the output stream.
	 * @param offset Start position of the bytes in the array.
	 * @param length Number of bytes to read from the array.
	 */
	private void write(byte[] output, int offset, int length) {
		// check the requested range against the source array
		if (offset < 0 || length < 0 || offset + length > output.length || offset + length < 0)
			throw new IndexOutOfBoundsException();

		int temp = this.length + length;
		// allocate a new byte array if the current one is full (like StringBuffer)
		if (temp > buffer.length) {
			byte[] bufferCopy = new byte[Math.max(buffer.length << 1, temp)];
			System.arraycopy(buffer, 0, bufferCopy, 0, this.length);
			buffer = bufferCopy;
		}

		// concatenate byte array to the output array
		System.arraycopy(output, offset, buffer, this.length, length);
		this.length = temp;
	}

	/**
	 * Marks the current length as the position of the inner length field written by
	 * toFramedByteArray.
	 */
	public final void setMark() {
		// Two bytes are overwritten at this position by toFramedByteArray, so the caller must
		// write placeholders after setting the mark.
		mark = length;
	}

	/**
	 * Writes the total number of written bytes as two bytes at the start of the array and
	 * the number of bytes from the mark on as two bytes at the mark, then returns the
	 * written bytes.
	 *
	 * @return The internal array if it is exactly full, otherwise a copy of the written
	 * bytes.
	 */
	public final byte[] toFramedByteArray() {
		// set the total data length as 2 bytes (16 bits), most significant byte first
		buffer[0] = (byte)(length >>> 8);
		buffer[1] = (byte)(length >>> 0);

		// set the length from the mark as 2 bytes (16 bits), most significant byte first
		int packetLength = length - mark;
		buffer[mark + 0] = (byte)(packetLength >>> 8);
		buffer[mark + 1] = (byte)(packetLength >>> 0);

		// return the buffer itself if it is exactly full, otherwise a copy
		if (buffer.length == length) return buffer;
		byte[] packet = new byte[length];
		System.arraycopy(buffer, 0, packet, 0, length);
		return packet;
	}

}
