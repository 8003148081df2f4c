package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/// <summary>
/// A data read helper
/// </summary>
public class DataReader
{
	private int position;

	public byte[] buffer;

	/// <summary>
	/// The position counts from minus the length up to zero, the end of the data.
	/// </summary>
	public DataReader(byte[] data)
	{
		this.buffer = data;
		this.position = -data.length;
	}
	
	private int readRaw() 
	{
		// Bytes are available only while position is negative; the read advances it toward zero,
		// and at zero or above every read reports end of data.
		if (this.position < 0)
		{
			return 0xFF & this.buffer[this.buffer.length + this.position++];
		}
		return -1;
	}

	/// <summary>
	/// Reads a byte
	/// </summary>
	/// <returns>The byte</returns>
	public final byte readByte() throws EOFException
	{
		int ch = this.readRaw();
		if (ch < 0)
		{
			throw new EOFException();
		}
		// Casting keeps the low eight bits, so 0xFF comes back as -1.
		return (byte) ch;
	}

	/// <summary>
	/// Reads an unsigned byte
	/// </summary>
	/// <returns>The unsigned byte</returns>
	public final int readUnsignedByte() throws EOFException
	{
		int ch = this.readRaw();
		if (ch < 0)
		{
			throw new EOFException();
		}
		return ch;
	}

	/// <summary>
	/// Reads a signed short
	/// </summary>
	/// <returns>The short value</returns>
	public final short readShort() throws EOFException
	{
		int ch1 = this.readRaw();
		int ch2 = this.readRaw();
		// OR-ing the two results is negative only if either read returned -1.
		if ((ch1 | ch2) < 0)
		{
			throw new EOFException();
		}
		// Big-endian: bytes 0x12 and 0x34 give 0x1234, and 0xFF 0xFE gives -2 after the short
		// cast.
		return (short) ((ch1 << 8) + ch2);
	}

	/// <summary>
	/// Reads an integer
	/// </summary>
	/// <returns>The integer</returns>
	public final int readInt() throws EOFException
	{
		int ch1 = this.readRaw();
		int ch2 = this.readRaw();
		int ch3 = this.readRaw();
		int ch4 = this.readRaw();
		if ((ch1 | ch2 | ch3 | ch4) < 0)
		{
			throw new EOFException();
		}
		return (ch1 << 24) + (ch2 << 16) + (ch3 << 8) + ch4;
	}

	/// <summary>
	/// Reads a string
	/// </summary>
	/// <returns>The string</returns>
	public final String readUTF() throws EOFException
	{
		short length = this.readShort();
		// A zero or negative length yields null, not an empty string.
		if (length <= 0)
		{
			return null;
		}
		byte[] buffer = new byte[length];
		int count = buffer.length;
		if (this.position < 0)
		{
			if (this.position + count > 0)
			{
				// Clamps the copy to the bytes left before zero; any shortfall stays as zero bytes
				// in the buffer.
				count = 0 - this.position;
			}
			if (count > 0)
			{
				System.arraycopy(this.buffer, this.buffer.length + this.position, buffer, 0, count);
				this.position += count;
			}
		}
		return decodeUtf8(buffer);
	}

	private static String decodeUtf8(byte[] bytes) 
	{
		try
		{
			// Tries two spellings of the encoding name, then falls back to the platform default
			// charset.
			return new String(bytes, "UTF-8");
		}
		catch (Exception ex)
		{
			try
			{
				return new String(bytes, "utf-8");
			}
			catch (Exception exception)
			{
				return new String(bytes);
			}
		}
	}

	private int next() throws IOException
	{
		int ch = this.readRaw();
		if (ch < 0)
		{
			throw new EOFException();
		}
		return ch;
	}

	private int nextInt() throws IOException
	{
		return (this.next() << 24) | (this.next() << 16) | (this.next() << 8) | this.next();
	}

	private byte[] take(int length) throws IOException
	{
		if (length < 0 || this.position + length > 0)
		{
			throw new EOFException();
		}
		byte[] bytes = new byte[length];
		System.arraycopy(this.buffer, this.buffer.length + this.position, bytes, 0, length);
		this.position += length;
		return bytes;
	}

	/// <summary>
	/// Reads a field head written by DataWriter.writeTag: head[0] gets the type, head[1] the tag
	/// </summary>
	public final void readHeader(int[] head) throws IOException
	{
		int b = this.next();
		head[0] = b & 15;
		head[1] = (b >> 4) & 15;
		if (head[1] == 15)
		{
			head[1] = this.next();
		}
	}

	/// <summary>
	/// Skips the fields before tag; true leaves the position at the head of the field with tag,
	/// false at the end of the data, at the struct end or at a larger tag
	/// </summary>
	public final boolean hasField(int tag) throws IOException
	{
		int[] head = new int[2];
		while (this.position < 0)
		{
			int mark = this.position;
			this.readHeader(head);
			if (head[0] == 11 || head[1] >= tag)
			{
				this.position = mark;
				return head[0] != 11 && head[1] == tag;
			}
			this.skipValue(head[0]);
		}
		return false;
	}

	/// <summary>
	/// Skips the rest of the struct up to and including its end head
	/// </summary>
	public final void endMessage() throws IOException
	{
		int[] head = new int[2];
		this.readHeader(head);
		while (head[0] != 11)
		{
			this.skipValue(head[0]);
			this.readHeader(head);
		}
	}

	public final void skipField(int tag, boolean required) throws IOException
	{
		int[] head = new int[2];
		if (this.find(tag, required, head))
		{
			this.skipValue(head[0]);
		}
	}

	private void skipValue(int type) throws IOException
	{
		int[] head = new int[2];
		switch (type)
		{
		case 0: this.take(1); break;
		case 1: this.take(2); break;
		case 2: case 4: this.take(4); break;
		case 3: case 5: this.take(8); break;
		case 6: this.take(this.next()); break;
		case 7: this.take(this.nextInt()); break;
		case 8: case 9:
			// A map holds a key and a value per entry, a list one element.
			int count = this.readInt(0, true) * (type == 8 ? 2 : 1);
			for (int i = 0; i < count; i++)
			{
				this.readHeader(head);
				this.skipValue(head[0]);
			}
			break;
		case 10: this.endMessage(); break;
		case 11: case 12: break;
		case 13:
			this.readHeader(head);
			this.take(this.readInt(0, true));
			break;
		default: throw new GameException("unknown type: " + type);
		}
	}

	/// <summary>
	/// Reads the head of field tag; false if the field is absent and not required
	/// </summary>
	private boolean find(int tag, boolean required, int[] head) throws IOException
	{
		if (!this.hasField(tag))
		{
			if (required)
			{
				throw new GameException("require field not exist, tag: " + tag);
			}
			return false;
		}
		this.readHeader(head);
		return true;
	}

	/// <summary>
	/// Numbers come in the smallest type that fits (12 for zero); maxType is the widest accepted
	/// </summary>
	private long readNumber(long value, int tag, boolean required, int maxType) throws IOException
	{
		int[] head = new int[2];
		if (!this.find(tag, required, head))
		{
			return value;
		}
		switch (head[0] == 12 ? 12 : (head[0] > maxType ? -1 : head[0]))
		{
		case 12: return 0;
		case 0: return (byte) this.next();
		case 1: return (short) ((this.next() << 8) | this.next());
		case 2: return this.nextInt();
		case 3: return ((long) this.nextInt() << 32) | (this.nextInt() & 0xFFFFFFFFL);
		default: throw new GameException("type mismatch.");
		}
	}

	public final byte read(byte value, int tag, boolean required) throws IOException
	{
		return (byte) this.readNumber(value, tag, required, 0);
	}

	public final short read(short value, int tag, boolean required) throws IOException
	{
		return (short) this.readNumber(value, tag, required, 1);
	}

	public final int read(int value, int tag, boolean required) throws IOException
	{
		return (int) this.readNumber(value, tag, required, 2);
	}

	public final long read(long value, int tag, boolean required) throws IOException
	{
		return this.readNumber(value, tag, required, 3);
	}

	public final String read(String value, int tag, boolean required) throws IOException
	{
		int[] head = new int[2];
		if (!this.find(tag, required, head))
		{
			return value;
		}
		if (head[0] != 6 && head[0] != 7)
		{
			throw new GameException("type mismatch.");
		}
		return decodeUtf8(this.take(head[0] == 6 ? this.next() : this.nextInt()));
	}

	/// <summary>
	/// Reads a struct into value through its readFrom(DataReader), then skips to the struct end
	/// </summary>
	public final EventHandler read(EventHandler value, int tag, boolean required) throws IOException
	{
		int[] head = new int[2];
		if (!this.find(tag, required, head))
		{
			return value;
		}
		if (head[0] != 10)
		{
			throw new GameException("type mismatch.");
		}
		value.readFrom(this);
		this.endMessage();
		return value;
	}

	/// <summary>
	/// Reads a list; the first element of value gives the element kind and is not kept
	/// </summary>
	public final Object read(Vector value, int tag, boolean required) throws IOException
	{
		int[] head = new int[2];
		if (!this.find(tag, required, head))
		{
			return value;
		}
		if (head[0] != 9)
		{
			throw new GameException("type mismatch.");
		}
		Object kind = value.elementAt(0);
		int count = this.readInt(0, true);
		Vector list = new Vector();
		for (int i = 0; i < count; i++)
		{
			if (kind instanceof EventHandler)
			{
				try
				{
					list.addElement(this.read((EventHandler) kind.getClass().newInstance(), 0, true));
				}
				catch (InstantiationException ex)
				{
					throw new GameException(ex.toString());
				}
				catch (IllegalAccessException ex)
				{
					throw new GameException(ex.toString());
				}
			}
			else if (kind instanceof String)
			{
				list.addElement(this.readString(0, true));
			}
			else
			{
				list.addElement(this.readBytes(0, true));
			}
		}
		return list;
	}

	public final int readInt(int tag, boolean required) throws IOException
	{
		return this.read(0, tag, required);
	}

	public final short readShort(int tag, boolean required) throws IOException
	{
		return this.read((short) 0, tag, required);
	}

	public final byte readByteField(int tag, boolean required) throws IOException
	{
		return this.read((byte) 0, tag, required);
	}

	public final boolean readBoolean(int tag, boolean required) throws IOException
	{
		return this.read((byte) 0, tag, required) != 0;
	}

	public final String readString(int tag, boolean required) throws IOException
	{
		return this.read((String) null, tag, required);
	}

	/// <summary>
	/// Reads a byte array: head 13, a type 0 head, the length as an int field, the bytes
	/// </summary>
	public final byte[] readBytes(int tag, boolean required) throws IOException
	{
		int[] head = new int[2];
		if (!this.find(tag, required, head))
		{
			return null;
		}
		if (head[0] != 13)
		{
			throw new GameException("type mismatch.");
		}
		this.readHeader(head);
		return this.take(this.readInt(0, true));
	}

	public final int[] readIntArray(int tag, boolean required) throws IOException
	{
		int[] head = new int[2];
		if (!this.find(tag, required, head))
		{
			return null;
		}
		if (head[0] != 9)
		{
			throw new GameException("type mismatch.");
		}
		int[] values = new int[this.readInt(0, true)];
		for (int i = 0; i < values.length; i++)
		{
			values[i] = this.readInt(0, true);
		}
		return values;
	}

	/// <summary>
	/// Opens a resource of the jar; null if there is none
	/// </summary>
	public static InputStream open(String name)
	{
		return DataReader.class.getResourceAsStream(name);
	}

	private static byte[] readResource(String name)
	{
		InputStream in = open(name);
		if (in == null)
		{
			return null;
		}
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] chunk = new byte[1024];
			for (int n = in.read(chunk); n >= 0; n = in.read(chunk))
			{
				out.write(chunk, 0, n);
			}
			return out.toByteArray();
		}
		catch (IOException ex)
		{
			return null;
		}
		finally
		{
			try
			{
				in.close();
			}
			catch (IOException ex)
			{
			}
		}
	}

	/// <summary>
	/// A pak starts with an int, the offset of its block index, and two bytes (ResourceTable
	/// reads its table after them). The index is a u16 block count, then an int offset and an
	/// int length per block. Returns the blocks of ids in the order asked; flags is unused.
	/// </summary>
	public static byte[][] readBlocks(int[] ids, String pak, int flags)
	{
		byte[] data = readResource(pak);
		if (data == null)
		{
			return null;
		}
		DataReader in = new DataReader(data);
		try
		{
			in.position = in.readInt() - data.length;
			int count = in.readShort() & 0xFFFF;
			int index = in.position;
			byte[][] blocks = new byte[ids.length][];
			for (int i = 0; i < ids.length; i++)
			{
				if (ids[i] >= 0 && ids[i] < count)
				{
					in.position = index + ids[i] * 8;
					int offset = in.readInt();
					int length = in.readInt();
					blocks[i] = new byte[length];
					System.arraycopy(data, offset, blocks[i], 0, length);
				}
			}
			return blocks;
		}
		catch (Exception ex)
		{
			return null;
		}
	}

	/// <summary>
	/// One image per id from the blocks of the pak; null where a block is missing or no image
	/// </summary>
	public static Image[] loadImages(int[] ids, String pak)
	{
		byte[][] blocks = readBlocks(ids, pak, 0);
		if (blocks == null)
		{
			return null;
		}
		Image[] images = new Image[ids.length];
		for (int i = 0; i < ids.length; i++)
		{
			try
			{
				images[i] = Image.createImage(blocks[i], 0, blocks[i].length);
			}
			catch (Exception ex)
			{
			}
		}
		return images;
	}

	private static String[] strings;

	/// <summary>
	/// The string table /str.dat: a u16 count, then each entry as writeUTF
	/// </summary>
	public static String getString(int id)
	{
		if (strings == null)
		{
			byte[] data = readResource("/str.dat");
			try
			{
				strings = (String[]) ResourceTable.readArray(new DataInputStream(new ByteArrayInputStream(data)), -1, 0);
			}
			catch (Exception ex)
			{
				return null;
			}
		}
		return id >= 0 && id < strings.length ? strings[id] : null;
	}

	public static String[] loadStrings(int[] ids)
	{
		String[] values = new String[ids.length];
		for (int i = 0; i < ids.length; i++)
		{
			values[i] = getString(ids[i]);
		}
		return values;
	}

	/// <summary>
	/// The inverse of ResourceTable.readArray: a len of zero or less writes the u16 count first
	/// </summary>
	public static void writeObject(DataOutputStream out, Object value, int len, int type) throws IOException
	{
		int count = type == 0 ? ((String[]) value).length : type == 1 ? ((int[]) value).length
				: type == 2 ? ((short[]) value).length : ((byte[]) value).length;
		if (len <= 0)
		{
			len = count;
			out.writeShort(type == 3 && len >= 0xFFFF ? 0xFFFF : len);
			if (type == 3 && len >= 0xFFFF)
			{
				out.writeInt(len);
			}
		}
		for (int i = 0; i < len; i++)
		{
			switch (type)
			{
			case 0: out.writeUTF(((String[]) value)[i]); break;
			case 1: out.writeInt(((int[]) value)[i]); break;
			case 2: out.writeShort(((short[]) value)[i]); break;
			default: out.write(((byte[]) value)[i]); break;
			}
		}
	}

	/// <summary>
	/// All records of the store in id order; null if the store does not exist
	/// </summary>
	public static byte[][] loadRecords(String store)
	{
		RecordStore rs = null;
		try
		{
			rs = RecordStore.openRecordStore(store, false);
			byte[][] records = new byte[rs.getNumRecords()][];
			for (int i = 0; i < records.length; i++)
			{
				records[i] = rs.getRecord(i + 1);
				if (records[i] == null)
				{
					records[i] = new byte[0];
				}
			}
			return records;
		}
		catch (Exception ex)
		{
			return null;
		}
		finally
		{
			close(rs);
		}
	}

	/// <summary>
	/// Replaces the store so that record i + 1 holds records[i] (a null slot as an empty record)
	/// </summary>
	public static void saveRecords(String store, byte[][] records)
	{
		RecordStore rs = null;
		try
		{
			deleteStore(store);
			rs = RecordStore.openRecordStore(store, true);
			for (int i = 0; i < records.length; i++)
			{
				rs.addRecord(records[i], 0, records[i] == null ? 0 : records[i].length);
			}
		}
		catch (Exception ex)
		{
		}
		finally
		{
			close(rs);
		}
	}

	/// <summary>
	/// Replaces the store by one record of data[offset..offset+length); false if it fails
	/// </summary>
	public static boolean writeChunk(String store, byte[] data, int offset, int length)
	{
		RecordStore rs = null;
		try
		{
			deleteStore(store);
			rs = RecordStore.openRecordStore(store, true);
			rs.addRecord(data, offset, length);
			return true;
		}
		catch (Exception ex)
		{
			deleteStore(store);
			return false;
		}
		finally
		{
			close(rs);
		}
	}

	private static void deleteStore(String store)
	{
		try
		{
			RecordStore.deleteRecordStore(store);
		}
		catch (Exception ex)
		{
		}
	}

	private static void close(RecordStore rs)
	{
		try
		{
			if (rs != null)
			{
				rs.closeRecordStore();
			}
		}
		catch (Exception ex)
		{
		}
	}
}
