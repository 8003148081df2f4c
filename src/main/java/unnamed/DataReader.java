package unnamed;

import java.io.EOFException;

/// <summary>
/// A data read helper
/// </summary>
public class DataReader
{
	private int position;
	
	private int readRaw() 
	{
		// Bytes are available only while position is negative; the read advances it toward zero,
		// and at zero or above every read reports end of data.
		if (this.position < 0)
		{
			return 0xFF & ((byte[])null)[this.position++];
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
				System.arraycopy(null, this.position, buffer, 0, count);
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
			catch (Exception exception2)
			{
				return new String(bytes);
			}
		}
	}
}
