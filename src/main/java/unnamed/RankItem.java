/*
 * Holds a rank entry of seven fields that it serializes with DataWriter and reads back with
 * DataReader; equals compares all seven.
 */
package unnamed;

/**
 * Fields use tags 0 to 6 in declaration order. Both writeTo and readFrom must keep the same tag for each
 * field.
 */
public final class RankItem extends EventHandler
{

	public String text = "";
	public short code = 0;
	public int seq = 0;
	private int flags = 0;
	private short kind = 0;
	private short status = 0;
	private byte payload[] = new byte[1];

	public RankItem()
	{
	}

	public final boolean equals(Object x)
	{
		RankItem y = (RankItem) x;
		return text.equals(y.text) && GameWrapper.isEqual(code, y.code) && GameWrapper.isEqual(seq, y.seq) && GameWrapper.isEqual(flags, y.flags) && GameWrapper.isEqual(kind, y.kind) && GameWrapper.isEqual(status, y.status) && ByteUtil.equalBytes(payload, y.payload);
	}

	/**
	 * Numbers shrink through DataWriter, so code 5 costs two bytes. An exception is printed, and
	 * the fields after it stay unwritten.
	 */
	public final void writeTo(DataWriter stream)
	{
		try
		{
			stream.writeString(text, 0);
			stream.writeShort(code, 1);
			stream.writeInt(seq, 2);
			stream.writeInt(flags, 3);
			stream.writeShort(kind, 4);
			stream.writeShort(status, 5);
			stream.writeBytes(payload, 6);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public final void readFrom(DataReader stream)
	{
		try
		{
			// Each field is reset just before it is read. If an exception stops the sequence, the
			// field that failed holds its default and the later fields keep their old values.
			text = "";
			text = stream.read(text, 0, true);
			code = 0;
			code = stream.read(code, 1, true);
			seq = 0;
			seq = stream.read(seq, 2, true);
			flags = 0;
			flags = stream.read(flags, 3, true);
			kind = 0;
			kind = stream.read(kind, 4, true);
			status = 0;
			status = stream.read(status, 5, true);
			payload = new byte[1];
			payload[0] = 0;
			payload = stream.readBytes(6, true);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
