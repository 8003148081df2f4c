/*
 * Loads a typed table after the AnimatedSprite data. The stream holds a short column count and a
 * short row count, then each column's UTF name and type name, followed by that column's value for
 * every row, so cells arrive column by column. With 2 columns and 3 rows, column 0's three values
 * come before column 1's name.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class ListData extends AnimatedSprite
{

	private Vector rows = new Vector();
	private Vector columns = new Vector();

	public ListData()
	{
	}

	public final void load(DataInputStream input, int version)
			throws IOException
	{
		super.load(input, version);
		columns.removeAllElements();
		rows.removeAllElements();
		short columnCount = input.readShort();
		short rowCount = input.readShort();
		for (int i = 0; i < rowCount; i++)
		{
			Object row[] = new Object[columnCount];
			rows.addElement(row);
		}

		for (int i = 0; i < columnCount; i++)
		{
			Object column[] = new Object[2];
			column[0] = input.readUTF();
			column[1] = input.readUTF();
			columns.addElement(column);
			String type = (String) column[1];
			for (int j = 0; j < rowCount; j++)
			{
				Object row[] = (Object[]) rows.elementAt(j);
				// A type name other than String, byte, short, int or boolean reads no bytes and
				// leaves the cell null.
				if ("String".equals(type))
				{
					row[i] = input.readUTF();
				}
				else
				if ("byte".equals(type))
				{
					row[i] = new Byte(input.readByte());
				}
				else
				if ("short".equals(type))
				{
					row[i] = new Short(input.readShort());
				}
				else
				if ("int".equals(type))
				{
					row[i] = new Integer(input.readInt());
				}
				else
				if ("boolean".equals(type))
				{
					row[i] = new Boolean(input.readBoolean());
				}
			}

		}

	}
}
