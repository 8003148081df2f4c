package unnamed;

/**
 * Record holding a request type and a byte array.
 */
public final class ByteRecord extends EventHandler {

	/** Request type, written as the first field. */
	public short requestType = 0;

	/** Data bytes, written as the second field. */
	public byte[] body = new byte[1];
	
	/**
	 * Compares records to determine if they are equal. Request types are compared by value
	 * and the data arrays by their bytes.
	 * 
	 * @param object Other object to compare for equality.
	 */
	public final boolean equals(Object object) {
		if (!(object instanceof ByteRecord))                             return false;
		ByteRecord other = (ByteRecord)object;
		if (!GameWrapper.isEqual(this.requestType, other.requestType))           return false;
		if (!ByteUtil.equalBytes(this.body, other.body))       return false;
		return true;
	}

	/**
	 * Writes the record to an output stream.
	 * 
	 * @param output Output stream for writing the data.
	 */
	public final void writeTo(DataWriter output) {
		try {		
			output.writeShort(requestType, 0);
			output.writeBytes(body, 1);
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
	public final void readFrom(DataReader input) {
		try {		
			requestType = 0;
			// Fields are reset before each read so that a failed read leaves the defaults rather
			// than values from an earlier record.
			requestType = input.read(requestType, 0, true);
			body = new byte[1];
			body[0] = 0;
			body = input.readBytes(1, true);
		}
		catch (Exception e) {
		    e.printStackTrace();
		}
	}

}
