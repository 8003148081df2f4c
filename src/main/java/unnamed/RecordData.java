package unnamed;

/**
 * Plain data holder; fields are filled and read by other classes.
 */
public final class RecordData {
	public int typeCode;
	public short levelValue;
	public short countValue;
	public short posX;
	public short posY;
	public short sizeValue;
	public int startTime;
	public int endTime;
	public int costValue;
	public String title;
	public String description;
	public int rewardValue;
	public short flagValue2;
}
