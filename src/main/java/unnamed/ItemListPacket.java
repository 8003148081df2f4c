/*
 * Tagged packet with kind, version, count and a Vector of items, written and read field by field
 * under tags 0 to 3 in the same order; equals compares all four.
 */
package unnamed;

import java.util.Vector;

public final class ItemListPacket extends EventHandler {
	
	private short kind = 0;
	private int version = 0;
	private int count = 0;
	public Vector items = new Vector();

	public final boolean equals( Object other ) {

		// Comparing with an object of another type throws ClassCastException.
		ItemListPacket cmp = (ItemListPacket)other;
		return GameWrapper.isEqual(this.kind, cmp.kind)
					&& GameWrapper.isEqual(this.version, cmp.version)
					&& GameWrapper.isEqual(this.count, cmp.count)
					&& this.items.equals( cmp.items );
	}
	
	public final void writeTo( DataWriter writer ) {
		
		try {
			writer.writeShort( kind, 0 );
            writer.writeInt( version, 1 );
            writer.writeInt( count, 2 );
            writer.writeObject( items, 3 );
			
		} catch( Exception ex ) { ex.printStackTrace(); }
	}

	public final void readFrom( DataReader reader ) {

		try {

			// Each field is zeroed before its read, so if a read throws, that field is left at 0
			// and the fields after it keep their old values.
			kind = 0;
			kind = reader.read( kind, 0, true );
			
			version = 0;
			version = reader.read( version, 1, true );
			
			count = 0;
			count = reader.read( count, 2, true );
			
			items = new Vector();
			// The vector given to the reader holds one Token, and the reader's result replaces
			// items.
			items.addElement( new Token() );
			items = (Vector)reader.read( items, 3, true );
			
		} catch( Exception ex ) { ex.printStackTrace(); }
	}		
}
