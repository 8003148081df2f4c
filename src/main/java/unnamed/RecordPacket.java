package unnamed;

/**
 * 数据头
 */
public final class RecordPacket extends EventHandler  {

	public short code = 0;
	private int flags = 0;
	public short width = 0;
	public short height = 0;
	public SeatRecord header = new SeatRecord();
	/// 具体数据
	public byte[] payload = new byte[0];

	/**
	 * Payload is left out of equality; only the header fields and header are compared.
	 */
	public final boolean equals( Object other ) {

		RecordPacket cmp = (RecordPacket)other;
		return GameWrapper.isEqual(this.code, cmp.code)
					&& GameWrapper.isEqual(this.flags, cmp.flags)
					&& GameWrapper.isEqual(this.width, cmp.width)
					&& GameWrapper.isEqual(this.height, cmp.height)
					&& this.header.equals( cmp.header );
	}
	
	/**
	 * Field order and tags 0 to 5 must match handle(DataReader).
	 */
	public final void handle( DataWriter writer ) {
		
		try {
			writer.writeShort( code, 0 );
			writer.writeInt( flags, 1 );
			writer.writeShort( width, 2 );
			writer.writeShort( height, 3 );
			writer.writeObject( header, 4 );
			writer.writeObject( payload, 5 );
		} catch( Exception ex ) { ex.printStackTrace(); }
	}

	public final void handle( DataReader reader ) {
		
		try {
			
			code = 0;
			code = reader.read( code, 0, true );

			flags = 0;
			flags = reader.read( flags, 1, true );

			width = 0;
			width = reader.read( width, 2, true );

			height = 0;
			height = reader.read( height, 3, true );
			
			header = new SeatRecord();
			header = (SeatRecord)reader.read( header, 4, true );
			
			payload = new byte[0];
			// Unlike the other fields, the payload is read with false as the last argument.
			payload = reader.readBytes( 5, false );
		} catch( Exception ex ) { ex.printStackTrace(); }
	}		
}
