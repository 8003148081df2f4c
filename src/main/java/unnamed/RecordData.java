/*
 * Holds one record's values in public fields with no behaviour; numbers start at zero, strings at
 * null.
 */
package unnamed;

public final class RecordData {
	public int id;
	public short levelValue;
	public short countValue;
	public short kind;
	public short starIndex;
	public short sizeValue;
	public int target;
	public int rewardPoints;
	public int costValue;
	public String title;
	public String description;
	public int rewardValue;
	public short flagValue2;
}
