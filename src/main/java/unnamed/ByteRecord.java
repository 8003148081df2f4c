package unnamed;

/**
 * Record holding a version number and a byte array.
 */
public final class ByteRecord extends EventHandler {

	/** Version number, written as the first field. */
	public short version = 0;

	/** Data bytes, written as the second field. */
	public byte[] mediaData = new byte[1];
	
	/**
	 * Compares records to determine if they are equal. Versions are compared by value
	 * and the data arrays by their bytes.
	 * 
	 * @param object Other object to compare for equality.
	 */
	public final boolean equals(Object object) {
		if (!(object instanceof ByteRecord))                             return false;
		ByteRecord other = (ByteRecord)object;
		if (!GameWrapper.isEqual(this.version, other.version))           return false;
		if (!ByteUtil.equalBytes(this.mediaData, other.mediaData))       return false;
		return true;
	}

	/**
	 * Writes the record to an output stream.
	 * 
	 * @param output Output stream for writing the data.
	 */
	public final void handle(DataWriter output) {
		try {		
			output.writeShort(version, 0);
			output.writeBytes(mediaData, 1);
		}
		catch (Exception e) {
		    e.printStackTrace();
		}
	}

	/**
	 * Reads the record from an input stream.
	 * 
	 * @param input Input stream containing the data.
	 */
	public final void handle(DataReader input) {
		try {		
			version = 0;
			// Fields are reset before each read so that a failed read leaves the defaults rather
			// than values from an earlier record.
			version = input.read(version, 0, true);
			mediaData = new byte[1];
			mediaData[0] = 0;
			mediaData = (byte[])input.readBytes(1, true);
		}
		catch (Exception e) {
		    e.printStackTrace();
		}
	}

}
