package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * One player at a table: the seat record and the avatar box the table paints for it.
 * state is the seat state (1 and 2 seated, 3 ready, 4 playing, 5 marked by the server, 6 never
 * placed) and seatIndex the seat index. The table places the box; the nickname is drawn under it.
 */
public class GameIcon extends Widget {
	public long accountId;
	public String nickname;
	public byte state;
	public short iconIndex;
	public short seatIndex;
	/** score */
	public int score;
	/** flag bits: 0x80 table owner, 0x80000 highlighted name */
	public int flags;
	/** win rate in percent */
	public int winRate;
	public short level;
	public short expireTime;
	public short rank;

	private static final int[] AVATAR_COLORS = { 0x3E7F66, 0x2F5D59, 0x6B8E23, 0x4682B4, 0x8B5A2B, 0x7B68EE };

	public GameIcon(long accountId, String nickname, byte state, short iconIndex, short seatIndex, int score,
			int flags, int winRate, short level, short expireTime, short rank) {
		this.accountId = accountId;
		this.nickname = nickname != null ? nickname : "";
		this.state = state;
		this.seatIndex = seatIndex;
		this.score = score;
		this.flags = flags;
		this.level = level;
		this.expireTime = expireTime;
		this.winRate = winRate;
		this.rank = rank;
		border = 0x9FEA8E;
		foreground = 0xDCFFBA;
		setSize(29, 29);
		setIconIndex(iconIndex);
	}

	public final void setIconIndex(short iconIndex) {
		this.iconIndex = iconIndex;
		// The mask keeps the index non-negative for the modulo, e.g. -1 & 0x7fff = 32767, and
		// 32767 % 6 = 1.
		fill = AVATAR_COLORS[(iconIndex & 0x7fff) % AVATAR_COLORS.length];
	}

	public void paintText(Graphics g) {
		super.paintText(g);
		// an empty nickname shows the account number
		String name = nickname.length() > 0 ? nickname : Long.toString(accountId);
		Font font = g.getFont();
		// The first character is drawn centered in the box as an initial. The name is never empty
		// here, since the account number stands in for an empty nickname.
		g.drawString(name.substring(0, 1), width / 2, (height - font.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
		// The full name is drawn one pixel below the box, outside its height.
		g.drawString(name, width / 2, height + 1, Graphics.TOP | Graphics.HCENTER);
	}
}
