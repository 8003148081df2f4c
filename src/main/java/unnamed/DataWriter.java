/*
 * Encodes values into a tagged binary stream kept in memory and returned by toByteArray. Each
 * value starts with a header that packs a field tag and a 4-bit type code. Numbers shrink to the
 * smallest width that holds them, and strings, byte arrays, lists, maps and structs carry lengths
 * or end markers. writeObject picks the writer by runtime type and recurses into elements, which
 * use tag 0, except map values, which use tag 1.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class DataWriter
{

	private DataOutputStream out;
	private ByteArrayOutputStream buffer;
	private String charset;

	public DataWriter()
	{
		charset = "UTF-8";
		buffer = new ByteArrayOutputStream();
		out = new DataOutputStream(buffer);
	}

	/**
	 * Flushes first so buffered writes are included; the stream stays open, so this may be called
	 * again after more writes.
	 */
	public final byte[] toByteArray()
			throws IOException
	{
		out.flush();
		return buffer.toByteArray();
	}

	/**
	 * Tags below 15 share one byte with the type, so type 6 at tag 2 gives 0x26. Tags 15 to 255
	 * write 0xF0 | type and then the tag byte, so tag 20 with type 1 gives 0xF1 0x14. Larger tags
	 * throw.
	 */
	public final void writeTag(byte type, int tag)
			throws IOException
	{
		if (tag < 15)
		{
			out.write((byte) (tag << 4 | type));
		}
		else
		if (tag < 256)
		{
			out.write((byte) (240 | type));
			out.write((byte) tag);
		}
		else
		{
			throw new AppException((new StringBuffer()).append("tag is too large: ").append(tag).toString());
		}
	}

	private void writeBoolean(boolean value, int tag)
			throws IOException
	{
		writeByte(value ? ((byte) (1)) : 0, tag);
	}

	public final void writeByte(byte value, int tag)
			throws IOException
	{
		// Zero costs only a type 12 header, with no payload byte.
		if (value == 0)
		{
			writeTag((byte) 12, tag);
		}
		else
		{
			writeTag((byte) 0, tag);
			out.write(value);
		}
	}

	public final void writeShort(short value, int tag)
			throws IOException
	{
		// Values that fit in a byte fall through to writeByte, so 100 becomes type 0 plus one
		// byte, while 200 becomes type 1 plus two bytes.
		if (value >= Byte.MIN_VALUE && value <= Byte.MAX_VALUE)
		{
			writeByte((byte) value, tag);
		}
		else
		{
			writeTag((byte) 1, tag);
			out.writeShort(value);
		}
	}

	public final void writeInt(int value, int tag)
			throws IOException
	{
		// Short.MIN_VALUE is -32768, so the int range matches the short range.
		if (value >= Short.MIN_VALUE && value <= Short.MAX_VALUE)
		{
			writeShort((short) value, tag);
		}
		else
		{
			writeTag((byte) 2, tag);
			out.writeInt(value);
		}
	}

	public final void writeLong(long value, int tag)
			throws IOException
	{
		// Narrowing chains down to writeByte: writeLong(5) emits a type 0 header and one byte, and
		// writeLong(0) emits only the type 12 header.
		if (value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE)
		{
			writeInt((int) value, tag);
		}
		else
		{
			writeTag((byte) 3, tag);
			out.writeLong(value);
		}
	}

	public final void writeString(String value, int tag)
			throws IOException
	{
		byte buf[];
		try
		{
			// Encoding falls back from charset to utf-8 to the platform default.
			buf = value.getBytes(charset);
		}
		catch (UnsupportedEncodingException e1)
		{
			try
			{
				buf = value.getBytes("utf-8");
			}
			catch (Exception e)
			{
				buf = value.getBytes();
			}
		}
		// Up to 255 bytes use type 6 with a one-byte length; a 300-byte string uses type 7 with a
		// four-byte length.
		if (buf.length > 255)
		{
			writeTag((byte) 7, tag);
			out.writeInt(buf.length);
			out.write(buf);
		}
		else
		{
			writeTag((byte) 6, tag);
			out.write((byte) buf.length);
			out.write(buf);
		}
	}

	public final void writeBytes(byte buff[], int tag)
			throws IOException
	{
		// A fixed 0x00 byte and a tag 0 length follow the type 13 header. Three bytes at tag 1
		// give 0x1D 0x00 0x00 0x03 and then the data; an empty array gives 0x1D 0x00 0x0C.
		writeTag((byte) 13, tag);
		writeTag((byte) 0, 0);
		writeInt(buff.length, 0);
		out.write(buff);
	}

	public final void writeVector(Vector value, int tag)
			throws IOException
	{
		writeTag((byte) 9, tag);
		// A null vector is written as a list with count 0.
		writeInt(value != null ? value.size() : 0, 0);
		if (value != null)
		{
			for (Enumeration it = value.elements(); it.hasMoreElements(); writeObject(it.nextElement(), 0))
			{
			}
		}
	}

	public final void writeStruct(EventHandler obj, int tag)
			throws IOException
	{
		// The struct writes its own fields between the type 10 header and a type 11 end marker at
		// tag 0.
		writeTag((byte) 10, tag);
		obj.writeTo(this);
		writeTag((byte) 11, 0);
	}

	public final void writeObject(Object value, int tag)
			throws IOException
	{
		if (value instanceof Byte)
		{
			writeByte(((Byte) value).byteValue(), tag);
		}
		else
		if (value instanceof Boolean)
		{
			writeBoolean(((Boolean) value).booleanValue(), tag);
		}
		else
		if (value instanceof Short)
		{
			writeShort(((Short) value).shortValue(), tag);
		}
		else
		if (value instanceof Integer)
		{
			writeInt(((Integer) value).intValue(), tag);
		}
		else
		if (value instanceof Long)
		{
			writeLong(((Long) value).longValue(), tag);
		}
		else
		if (value instanceof String)
		{
			writeString((String) value, tag);
		}
		else
		{
			if (value instanceof Hashtable)
			{
				// Entries follow the count in the table's enumeration order, with each key at tag
				// 0 and then its value at tag 1.
				Hashtable map = (Hashtable) value;
				writeTag((byte) 8, tag);
				writeInt(map != null ? map.size() : 0, 0);
				if (map != null)
				{
					Enumeration it = map.keys();
					while (it.hasMoreElements())
					{
						Object key = it.nextElement();
						writeObject(key, 0);
						writeObject(map.get(key), 1);
					}
				}
				return;
			}
			if (value instanceof Vector)
			{
				writeVector((Vector) value, tag);
			}
			else
			if (value instanceof EventHandler)
			{
				writeStruct((EventHandler) value, tag);
			}
			else
			if (value instanceof byte[])
			{
				writeBytes((byte[]) value, tag);
			}
			else
			if (value instanceof boolean[])
			{
				// Primitive arrays use the same list layout as writeVector: type 9, a tag 0 count,
				// then each element at tag 0.
				boolean array[] = (boolean[]) value;
				writeTag((byte) 9, tag);
				writeInt(array.length, 0);
				for (int x = 0; x < array.length; x++)
				{
					writeBoolean(array[x], 0);
				}

			}
			else
			if (value instanceof short[])
			{
				short array[] = (short[]) value;
				writeTag((byte) 9, tag);
				writeInt(array.length, 0);
				for (int x = 0; x < array.length; x++)
				{
					writeShort(array[x], 0);
				}

			}
			else
			if (value instanceof int[])
			{
				int array[] = (int[]) value;
				writeTag((byte) 9, tag);
				writeInt(array.length, 0);
				for (int x = 0; x < array.length; x++)
				{
					writeInt(array[x], 0);
				}

			}
			else
			if (value instanceof long[])
			{
				long array[] = (long[]) value;
				writeTag((byte) 9, tag);
				writeInt(array.length, 0);
				for (int x = 0; x < array.length; x++)
				{
					writeLong(array[x], 0);
				}

			}
			else
			if (value.getClass().isArray())
			{
				Object array[] = (Object[]) value;
				writeTag((byte) 9, tag);
				writeInt(array.length, 0);
				for (int x = 0; x < array.length; x++)
				{
					writeObject(array[x], 0);
				}

			}
			else
			{
				throw new AppException((new StringBuffer()).append("write object error: unsupport type. ").append(value.getClass()).toString());
			}
		}
	}
}
