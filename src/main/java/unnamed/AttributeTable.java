package unnamed;

/**
 * Stores a list of attributes as rows of strings in an array. Each row contains five
 * values: a key, a name, a type, a flag and a value.
 */
public final class AttributeTable {

	/** Number of rows in the array (five values per row). */
	private int count = 0;
	
	/** Array containing five values per row. */
	private String[] rows = null;

	/**
	 * Accesses number of attributes contained in this table.
	 * 
	 * @return Number of attributes contained in this table.
	 */
	public final int size() {
		return count;
	}

	/**
	 * Accesses name for an element in the table.
	 * 
	 * @param i Index of the attribute.
	 * @return Name of the attribute, or null if the index is out of range.
	 */
	public final String getName(int i) {
		// Out-of-range indexes return null rather than throwing, unlike setValue.
		if (i < 0 || i >= count) return null;
		return rows[5 * i + 1];
	}
	
	/**
	 * Accesses value for an element in the table.
	 * 
	 * @param i Index of the attribute.
	 * @return Value of the attribute, or null if the index is out of range.
	 */
	public final String getValue(int i) {
		if (i < 0 || i >= count) return null;
		return rows[5 * i + 4];
	}

	/**
	 * Adds a row to the table. As the table grows, the data array is increased by doubling
	 * its size.
	 * 
	 * @param key Key of the attribute being set.
	 * @param name Name of the attribute being set.
	 * @param type Type of the attribute being set.
	 * @param flag Flag of the attribute being set.
	 * @param value Value of the attribute being set.
	 */
	public final void add(String key, String name, String type, String flag, String value) {
		int oldsize, newsize = count + 1;

		// increase the size of the array if it has filled
		if (newsize > 0 && (rows == null || rows.length == 0 || rows.length < newsize * 5)) {
			// double buffer size if the array has filled (or initially allocate)
			if (rows == null || rows.length == 0) oldsize = 25;
			else oldsize = rows.length;
			// Example: a 25-slot array for a sixth row doubles to 50 slots, holding ten rows.
			while (oldsize < 5 * newsize) {
				oldsize <<= 1;
			}
			// create an array with data copied from the original
			String[] newdata = new String[oldsize];
			// Only the used slots are copied; the rest stay null.
			if (count > 0) System.arraycopy(rows, 0, newdata, 0, 5 * count);
			rows = newdata;
		}

		// set the data in the array from the recently extended buffer
		rows[count * 5] = key;
		rows[count * 5 + 1] = name;
		rows[count * 5 + 2] = type;
		rows[count * 5 + 3] = flag;
		rows[count * 5 + 4] = value;
		count++;
	}

	/**
	 * Sets the value of the attribute at the specified index. The attribute must ALREADY
	 * exist with this index.
	 * 
	 * @param i Index of the attribute for which the value is newly set.
	 * @param newValue Value of the attribute for which the value is newly set.
	 */
	public final void setValue(int i, String newValue) {
		// a new attribute can only be created by calling add
		if (i < 0 || i >= count) {
			String msg = "Attempt to modify attribute at illegal index: " + i;
			// Unlike the getters, an invalid index throws here because a value would otherwise be
			// silently lost.
			throw new ArrayIndexOutOfBoundsException(msg);
		}
		// reset the value of the existing attribute
		rows[5 * i + 4] = newValue;
	}

}
