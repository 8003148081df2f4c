/*
 * Image entry of a resource table. load reads only the length header and skips the bytes,
 * ResourceTable later puts the fetched block in data, and getImage decodes it once, frees data and
 * sizes the sprite. ResourceTable keeps refCount and clears both fields when it drops to zero.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * 图片
 */
public final class ImageResource extends AnimatedSprite {

	/// 图片原始数据，数据在完成转换后会被释放
	byte[] data;

	/// 实际图片
	Image image;
	
	/// 文件内部图片的序号
	final int blockIndex;
	
	/// 引用计数
	int refCount;
	 
	public ImageResource( int id ) { 
		blockIndex = id; 
	}

	public final Image getImage() {

		if ( image == null && data != null ) {

			try {

				// If decoding fails, image stays null and data is kept, so the next call tries
				// again.
				image = Image.createImage( data, 0, data.length );

				/// 回收数据
				data = null;

				setSize( image.getWidth(), image.getHeight() );

			} catch ( Exception ex ) { }
		}

		return image;
	}

	public final void load( DataInputStream source, int version ) throws IOException {

		super.load( source, version );

		// A length of 0xffff means a 4-byte length follows; for example 0x0010 skips 16 bytes.
		int size = source.readUnsignedShort();
		if ( size == 0xffff ) size = source.readInt();

		/// 延迟加载实际图片数据
		source.skip( size );
	}
}
