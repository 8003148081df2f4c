/*
 * Draws nothing and filters key codes: getGameAction gives -1 for digits, star, pound and codes
 * the platform rejects, else the platform's game action.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class KeyCanvas extends Canvas {
	
	int clearKey = -8;

	int deleteKey = -6;

	int fireKey = -7;

	protected final void paint(Graphics graphics) {
	}

	public static boolean isNumericKey(int i) {
		if (i >= KEY_NUM0 && i <= KEY_NUM9 || i == KEY_POUND || i == KEY_STAR)
			return true;
		return false;
	}

	public final int getGameAction(int i) {
		int action = -1;
		if (!isNumericKey(i))
			try {
				action = super.getGameAction(i);
			} catch (IllegalArgumentException e) {
			}
		return action;
	}
}
