/*
 * Tagged packet with two shorts and a Vector of records, written under tags 0 to 2 and read back
 * in the same order; equals compares all three.
 */
package unnamed;

import java.util.Vector;

public final class ListPacket extends EventHandler {

	private short major = 0;
	private short minor = 0;
	public Vector records = new Vector();

	public final boolean equals( Object other ) {

		// Comparing with an object of another type throws ClassCastException.
		ListPacket cmp = (ListPacket)other;
		return GameWrapper.isEqual(this.major, cmp.major)
					&& GameWrapper.isEqual(this.minor, cmp.minor)
					&& this.records.equals( cmp.records );
	}
	
	/**
	 * The second argument is the field tag; reading in readFrom(DataReader) must use the same
	 * tags 0, 1 and 2.
	 */
	public final void writeTo( DataWriter writer ) {
		
		try {
			writer.writeShort( major, 0 );
			writer.writeShort( minor, 1 );
			writer.writeObject( records, 2 );
		} catch( Exception ex ) { ex.printStackTrace(); }
	}

	public final void readFrom( DataReader reader ) {

		try {

			major = 0;
			// If a read throws, that field keeps its reset value and the fields after it keep
			// their old ones.
			major = reader.read( major, 0, true );
			
			minor = 0;
			minor = reader.read( minor, 1, true );
			
			records = new Vector();
			// The vector given to the reader holds one SeatRecord, and the reader's result
			// replaces records.
			records.addElement( new SeatRecord() );
			records = (Vector)reader.read( records, 2, true );
			
		} catch( Exception ex ) { ex.printStackTrace(); }
	}		
}
