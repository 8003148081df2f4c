package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * One player at a table: the seat record and the avatar box the table paints for it.
 * typeId is the seat state (1 and 2 seated, 3 ready, 4 playing, 5 marked by the server, 6 never
 * placed) and quality the seat index. The table places the box; the nickname is drawn under it.
 */
public class GameIcon extends Widget {
	public long itemId;
	public String itemName;
	public byte typeId;
	public short iconIndex;
	public short quality;
	/** score */
	public int price;
	/** flag bits: 0x80 table owner, 0x80000 highlighted name */
	public int count;
	/** win rate in percent */
	public int maxCount;
	public short level;
	public short expireTime;
	public short rank;

	private static final int[] AVATAR_COLORS = { 0x3E7F66, 0x2F5D59, 0x6B8E23, 0x4682B4, 0x8B5A2B, 0x7B68EE };

	public GameIcon(long itemId, String itemName, byte typeId, short iconIndex, short quality, int price,
			int count, int maxCount, short level, short expireTime, short rank) {
		this.itemId = itemId;
		this.itemName = itemName != null ? itemName : "";
		this.typeId = typeId;
		this.quality = quality;
		this.price = price;
		this.count = count;
		this.level = level;
		this.expireTime = expireTime;
		this.maxCount = maxCount;
		this.rank = rank;
		border = 0x9FEA8E;
		foreground = 0xDCFFBA;
		setSize(29, 29);
		setIconIndex(iconIndex);
	}

	public final void setIconIndex(short iconIndex) {
		this.iconIndex = iconIndex;
		fill = AVATAR_COLORS[(iconIndex & 0x7fff) % AVATAR_COLORS.length];
	}

	public void paintText(Graphics g) {
		super.paintText(g);
		// an empty nickname shows the account number
		String name = itemName.length() > 0 ? itemName : Long.toString(itemId);
		Font font = g.getFont();
		g.drawString(name.substring(0, 1), width / 2, (height - font.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
		g.drawString(name, width / 2, height + 1, Graphics.TOP | Graphics.HCENTER);
	}
}
