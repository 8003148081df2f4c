/*
 * Read-only resource table loaded from a named file. The static load skips a header, builds a
 * table and fills seven typed entry lists, and each entry parses its own bytes from the stream.
 * Image bytes are not read then: loadImages walks sprites down to their ImageResources, counts
 * references and fetches the missing blocks from the same file in one DataReader.readBlocks call,
 * while releaseSprite walks the same way and frees an image when its count reaches zero. The
 * static current field is set only while the static load runs.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * 资源表格（只读）
 */
public final class ResourceTable extends AnimatedSprite {

	private static final String[] FIELD_TYPE_NAMES = {

					"String",
					"int",
					"short",
					"byte",
					"boolean"
	};

	private String sourceName;

	/**
	 * List i holds the kind of entry that load creates for i, with list 0 holding images indexed
	 * by block number.
	 */
	private final Vector[] entries;
	
	public ResourceTable() {

		this.entries = new Vector[7];
		for ( int i = 0; i < entries.length; ++i )
			entries[i] = new Vector();
	}

	public final Object getEntry( int type, int index ) {

		// An out-of-range index gives null, but a type outside 0 to 6 throws
		// ArrayIndexOutOfBoundsException.
		if ( index < 0 || index >= entries[type].size() )
			return null;

		return entries[type].elementAt( index );
	}
	
	public static Object readArray( DataInputStream source, int len, int type ) throws IOException {

		// A length of 0 or below is read from the stream; for example len 0, a stream value of 3
		// and type 1 give three ints.
		if ( len <= 0 ) len = source.readUnsignedShort();
		if ( len < 0 ) return null;
		
		switch( type ) {
			case 0:
				
				String[] stringRet = new String[ len ];
				for ( int i = 0; i < len; ++i )
					stringRet[i] = source.readUTF();
				
				return stringRet;
				
			case 1:
				
				int[] intRet = new int[len];
				for ( int i = 0; i < len; ++i )
					intRet[i] = source.readInt();
					
				return intRet;
				
			case 2:
				
				short[] shortRet = new short[len];
				for ( int i = 0; i < len; ++i )
					shortRet[i] = source.readShort();
				
				return shortRet;
				
			case 3:
				
				// Only byte arrays use the 0xffff escape, where a 4-byte length follows.
				if ( len == 0x0000ffff )
					len = source.readInt();
				
				byte[] byteRet = new byte[len];
				source.readFully( byteRet );
				
				return byteRet;
				
			// For types above 3 the result is null, but a length read from the stream has already
			// been consumed.
			default: return null;
		}
	}

	/**
	 * 从资源表格中读取条目
	 */
	public final void load( DataInputStream source, int version ) throws IOException {

		super.load( source, version );
				
		// These header values are read and discarded in file order, so the layout must match.
		source.readByte();
		source.readByte();
		source.readUTF();

		source.readByte();
		
		/// 元素数据类型的数量
		byte fieldCount = source.readByte();
		// Since there are only seven lists, a fieldCount above 7 throws at entries[i].
		for ( int i = 0; i < fieldCount; ++i ) {

			/// 每种类型的子元素数量
			short cellCount = source.readShort();
			
			Vector cellList = entries[i];
			
			// Loading again replaces the previous entries of each list.
			cellList.removeAllElements();

			for ( int m = 0; m < cellCount; ++m ) {

				AnimatedSprite cell = null;

				switch( i ) {

					case 0:
						
						// The image's block index is its position in list 0, which loadImages uses
						// both as the block number and as the lookup index.
						cell = new ImageResource( m );
						break;
						
					case 1:
						
						cell = new MapTileView();
						break;
						
					case 2:
						
						cell = new LayoutSprite();
						break;
						
					case 3:
						
						cell = new SpriteFrame();
						break;
						
					case 4:
						
						cell = new SpriteGroup();
						break;
						
					case 5:
						
						cell = new ItemPanel();
						break;
						
					case 6:
						
						cell = new TileRef();
						break;
						
					default: break;
				}

				if ( cell != null ) {

					// Each cell reads its own bytes, so cells must appear in the file in this list
					// order.
					cell.load( source, version );
					cellList.addElement( cell );
				}				
			}
		}		
	}

	private static ResourceTable current = null;
	
	public static ResourceTable getCurrent() {
		return current;
	}
	
	public static ResourceTable load( String filename ) {

		ResourceTable resultGroup = null;		
		InputStream source = DataReader.open( filename );
		DataInputStream sourceDataStream = new DataInputStream( source );

		try {

			// Six header bytes are skipped before the table body.
			sourceDataStream.readInt();
			sourceDataStream.readByte();
			sourceDataStream.readByte();
			
			// getCurrent returns this table only while it is loading.
			current = new ResourceTable();
			current.sourceName = filename;
			
			current.load( sourceDataStream, 1 );
				
		} catch ( Exception ex ) {} finally {

			try {
				source.close();
				sourceDataStream.close();
			} catch ( Exception ex ) {}
		}

		// If reading fails before the table is created, null is returned; a failure inside the
		// table load returns the partly filled table.
		resultGroup = current;
		current = null;
		
		return resultGroup;
	}


	public final void loadSprite( AnimatedSprite sprite ) {

		/// 加载图片
		loadImages( new AnimatedSprite[] { sprite } );
	}



	public final void loadImages( AnimatedSprite[] sprites ) {

		/// 图片列表的实体路径
		Vector blockIds = new Vector();

		for ( int i = 0; i < sprites.length; ++i )
			collect( sprites[i], blockIds, false );

		// Block ids are kept as strings so that indexOf removes duplicates; two sprites sharing
		// image 3 give a requestList of {3} and a refCount of 2.
		int[] requestList = new int[ blockIds.size() ];
		
		for ( int i = 0; i < requestList.length; ++i )
			requestList[i] = Integer.parseInt( (String)blockIds.elementAt( i ) );			

		if ( requestList.length > 0 ) {

			byte[][] responseData = DataReader.readBlocks( requestList, sourceName, 0 );

			for ( int i = 0; i < requestList.length; ++i ) {

				// The block arrays come back in request order, and each block number also indexes
				// list 0.
				ImageResource image = (ImageResource)entries[0].elementAt( requestList[i] );
				image.data = responseData[i];
			}
		}
	}

	
	
	public final void releaseSprite( AnimatedSprite sprite ) {

		/// 卸下图片
		AnimatedSprite[] sprites = new AnimatedSprite[] { sprite };

		for ( int i = 0; i < sprites.length; ++i )
			collect( sprites[i], null, true );
	}

	private void collect( AnimatedSprite sprite, Vector blockIds, boolean disposing ) {

		// A MapTileView reaches its tile sheet's image, an ItemPanel or TileLayer recurses into
		// its layers or tiles, and any other sprite recurses into its frames.
		if ( sprite instanceof MapTileView ) {

			MapTileView anim = (MapTileView)sprite;

			TileSheetView frame = anim.tileSheet;

			if ( frame != null ) {

				ImageResource image = frame.source;

				if ( image != null ) {

					if ( disposing ) {

						// A count at zero is not decremented again, so extra releases are ignored.
						if ( image.refCount > 0 ) {

							--image.refCount;

							/// 释放图片文件
							if ( image.refCount == 0 ) {
								// At zero both the bytes and the decoded image are dropped, and
								// the next loadImages fetches them again.
								image.data = null;
								image.image = null;
							}
						}
					} else {

						++image.refCount;

						// An image that is already loaded is counted but not requested again.
						boolean loaded = image.data != null || image.image != null;

						if ( !loaded ) {

							String blockId = image.blockIndex + "";

							if ( blockIds.indexOf( blockId ) == -1 )
								blockIds.addElement( blockId );
						}
					}
				}
			}

		} else if ( sprite instanceof ItemPanel ) {

			ItemPanel anim = (ItemPanel)sprite;

			Vector clips = anim.layers;

			for ( int i = 0; i < clips.size(); ++i )
				collect( (AnimatedSprite)clips.elementAt( i ), blockIds, disposing );

		} else if ( sprite instanceof TileLayer ) {

			TileLayer anim = (TileLayer)sprite;

			Vector animSeqList = anim.tiles;

			for ( int i = 0; i < animSeqList.size(); ++i ) {

				Object animSeq = animSeqList.elementAt( i );

				if ( animSeq instanceof AnimatedSprite )
					collect( (AnimatedSprite)animSeq, blockIds, disposing );
			}
			
		} else if ( sprite.children != null ) {

			// This branch is reached only for sprites that match none of the types above.
			for ( int i = 0,
					length = sprite.children.length; i < length; ++i )
				collect( sprite.getFrame( i ), blockIds, disposing );
		}
	}	
}
