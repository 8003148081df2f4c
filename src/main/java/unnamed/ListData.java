package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class ListData extends AnimatedSprite
{

	private Vector names = new Vector();
	private Vector types = new Vector();

	public ListData()
	{
	}

	/**
	 * After the base data come a column count and a row count. Then, for each column, a name, a
	 * type name and every row's value for that column, in column-major order.
	 */
	public final void load(DataInputStream input, int read)
			throws IOException
	{
		super.load(input, read);
		types.removeAllElements();
		names.removeAllElements();
		short col = input.readShort();
		short row = input.readShort();
		for (int i = 0; i < row; i++)
		{
			// All rows are allocated before any column is read, so each column can fill its own
			// slot in every row.
			Object line[] = new Object[col];
			names.addElement(line);
		}

		for (int i = 0; i < col; i++)
		{
			Object typeName[] = new Object[2];
			typeName[0] = input.readUTF();
			typeName[1] = input.readUTF();
			types.addElement(typeName);
			String type = (String) typeName[1];
			for (int j = 0; j < row; j++)
			{
				Object line[] = (Object[]) names.elementAt(j);
				// Any type name other than these five reads no bytes and leaves the cells null.
				if ("String".equals(type))
				{
					line[i] = input.readUTF();
				}
				else
				if ("byte".equals(type))
				{
					line[i] = new Byte(input.readByte());
				}
				else
				if ("short".equals(type))
				{
					line[i] = new Short(input.readShort());
				}
				else
				if ("int".equals(type))
				{
					line[i] = new Integer(input.readInt());
				}
				else
				if ("boolean".equals(type))
				{
					line[i] = new Boolean(input.readBoolean());
				}
			}

		}

	}
}
