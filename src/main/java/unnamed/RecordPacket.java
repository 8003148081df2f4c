/*
 * Header packet with an opcode, flags, width, seat, an actor record and a raw byte payload,
 * written under tags 0 to 5 and read back in the same order. Each field is reset before it is
 * read, so a failed read leaves that field at its reset value and later fields unchanged.
 */
package unnamed;

/**
 * 数据头
 */
public final class RecordPacket extends EventHandler  {

	public short opcode = 0;
	private int flags = 0;
	public short width = 0;
	public short seat = 0;
	public SeatRecord actor = new SeatRecord();
	/// 具体数据
	public byte[] payload = new byte[0];

	/**
	 * Payload is left out of equality; only the header fields and actor are compared.
	 */
	public final boolean equals( Object other ) {

		RecordPacket cmp = (RecordPacket)other;
		return GameWrapper.isEqual(this.opcode, cmp.opcode)
					&& GameWrapper.isEqual(this.flags, cmp.flags)
					&& GameWrapper.isEqual(this.width, cmp.width)
					&& GameWrapper.isEqual(this.seat, cmp.seat)
					&& this.actor.equals( cmp.actor );
	}
	
	/**
	 * Field order and tags 0 to 5 must match readFrom(DataReader).
	 */
	public final void writeTo( DataWriter writer ) {
		
		try {
			writer.writeShort( opcode, 0 );
			writer.writeInt( flags, 1 );
			writer.writeShort( width, 2 );
			writer.writeShort( seat, 3 );
			writer.writeObject( actor, 4 );
			writer.writeObject( payload, 5 );
		} catch( Exception ex ) { ex.printStackTrace(); }
	}

	public final void readFrom( DataReader reader ) {
		
		try {
			
			opcode = 0;
			opcode = reader.read( opcode, 0, true );

			flags = 0;
			flags = reader.read( flags, 1, true );

			width = 0;
			width = reader.read( width, 2, true );

			seat = 0;
			seat = reader.read( seat, 3, true );
			
			actor = new SeatRecord();
			// The actor is replaced by the reader's result rather than filled in place.
			actor = (SeatRecord)reader.read( actor, 4, true );
			
			payload = new byte[0];
			// The payload is read with the flag false, unlike the other fields, and replaces the
			// empty array.
			payload = reader.readBytes( 5, false );
		} catch( Exception ex ) { ex.printStackTrace(); }
	}		
}
