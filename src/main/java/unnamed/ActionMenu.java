/*
 * Shows an overlay of five option sprites from a resource sprite group, and each option gets an
 * enabled or disabled frame from the host's key states. An arrow key starts a countdown in update.
 * When the countdown ends, the matching number key is sent to the host and the menu closes,
 * provided that option's key state is still non-zero. An event carrying the background sprite
 * closes the menu at once, and closeMenu releases the group, removes the overlay and refreshes the
 * host.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

final class ActionMenu extends CommandBar {

	private SpriteGroup root;
	
	private SpriteFrame firstOption;

	private SpriteFrame secondOption;

	private SpriteFrame fifthOption;

	private SpriteFrame fourthOption;

	private SpriteFrame thirdOption;

	private TileSprite background;

	/**
	 * Updates left before the pending arrow action runs; zero means nothing is pending.
	 */
	private int keyDelay;

	private int pendingCode;

	/**
	 * Action of the last recorded non-numeric key; update reads it when keyDelay reaches zero.
	 */
	private int pendingAction;

	private final Controller host;

	public ActionMenu(Controller host) {
		this.host = host;
		setBarHeight(0,-1 );
		// the arrows pick options (see handleKey), so they must not move the focus between them
		setKeyMapping(0, 0);
		background = new TileSprite();
		background.setImage(Controller.getItemsButton(host).image,4);
		background.setFrame(0);
		setCommands(null,background);
		root = (SpriteGroup) Controller.getResources(
				host).getEntry(4, 4);
		// Paired with the releaseSprite call in closeMenu.
		Controller.getResources(host).loadSprite(root);
		firstOption = (SpriteFrame) root.getFrame(0);
		firstOption.enabled = false;
		// each option uses its enabled sprite when the key state is set, else its disabled one
		if (Controller.getKeyStates(host)[0][1] == 1) {
			// Entry [0][1] picks frame 3 or 7; update checks the same entry for LEFT.
			secondOption = (SpriteFrame) root.getFrame(3);
			secondOption.enabled = true;
			secondOption.setFrame(0);
			secondOption.selected = true;
		} else {
			secondOption = (SpriteFrame) root.getFrame(7);
			secondOption.enabled = false;
		}

		if (Controller.getKeyStates(host)[1][1] == 1) {
			// Entry [1][1] picks frame 1 or 5 and is checked for UP.
			thirdOption = (SpriteFrame) root.getFrame(1);
			thirdOption.enabled = true;
			thirdOption.setFrame(0);
			thirdOption.selected = true;
		} else {
			thirdOption = (SpriteFrame) root.getFrame(5);
			thirdOption.enabled = false;
		}

		if (Controller.getKeyStates(host)[2][1] == 1) {
			// Entry [2][1] picks frame 2 or 6 and is checked for DOWN.
			fourthOption = (SpriteFrame) root.getFrame(2);
			fourthOption.enabled = true;
			fourthOption.setFrame(0);
			fourthOption.selected = true;
		} else {
			fourthOption = (SpriteFrame) root.getFrame(6);
			fourthOption.enabled = false;
		}

		if (Controller.getKeyStates(host)[3][1] == 1) {
			// Entry [3][1] picks frame 4 or 8 and is checked for RIGHT.
			fifthOption = (SpriteFrame) root.getFrame(4);
			fifthOption.enabled = true;
			fifthOption.setFrame(0);
			fifthOption.selected = true;
		} else {
			fifthOption = (SpriteFrame) root.getFrame(8);
			fifthOption.enabled = false;
		}
		firstOption.setSize(3, 8);
		secondOption.setSize(3, 8);
		fifthOption.setSize(3, 8);
		fourthOption.setSize(3, 8);
		thirdOption.setSize(3, 8);
		addChild(firstOption.createAnimator());
		addChild(secondOption.createAnimator());
		addChild(fifthOption.createAnimator());
		addChild(fourthOption.createAnimator());
		addChild(thirdOption.createAnimator());
		setSize(width, height);
		needsLayout = true;
	}

	/**
	 * Returns true on every path, so no key passes beyond this menu; a key the superclass leaves
	 * is recorded only for a non-zero action that is not a digit, star or pound.
	 */
	public final boolean handleKey(int keyCode, int action) {
		if (super.handleKey(keyCode, action))
			return true;
		if (action != 0 && (keyCode < Canvas.KEY_NUM0 || keyCode > Canvas.KEY_NUM9) && keyCode != Canvas.KEY_POUND
				&& keyCode != Canvas.KEY_STAR) {
			pendingCode = keyCode;
			pendingAction = action;
			// Only the four arrows start the countdown; another press during it restarts it at 4
			// and replaces the pending action.
			switch (action) {
			case Canvas.UP:
			case Canvas.LEFT:
			case Canvas.RIGHT:
			case Canvas.DOWN:
				// Counts down once per update, so the pending action fires on the fourth call
				// after the key.
				keyDelay = 4;
				return true;
			}
		}
		return true;
	}

	public final boolean handleEvent(Object event, Widget source) {
		if (super.handleEvent(event, source))
			return true;
		// The background sprite, handed to setCommands in the constructor, arrives as the event
		// object and closes the menu without sending a key.
		if (event == background)
			closeMenu();
		return true;
	}

	public final void update() {
		super.update();
		if (keyDelay > 0) {
			keyDelay--;
			if (keyDelay == 0) {
				ActionMenu menu = this;
				// Each arrow sends its number key only if its key-state entry is non-zero;
				// otherwise the method returns and the menu stays open.
				switch (pendingAction) {
				case Canvas.UP:
					if (Controller.getKeyStates(menu.host)[1][1] != 0) {
						menu.host.sendKeyEvent(Canvas.KEY_NUM3, 0);
						break;
					}
					return;
				case Canvas.RIGHT:
					if (Controller.getKeyStates(menu.host)[3][1] != 0) {
						menu.host.sendKeyEvent(Canvas.KEY_NUM9, 0);
						break;
					}
					return;
				case Canvas.DOWN:
					if (Controller.getKeyStates(menu.host)[2][1] != 0) {
						menu.host.sendKeyEvent(Canvas.KEY_NUM7, 0);
						break;
					}
					return;
				case Canvas.LEFT:
					if (Controller.getKeyStates(menu.host)[0][1] != 0) {
						menu.host.sendKeyEvent(Canvas.KEY_NUM1, 0);
						break;
					}
					return;
				}
				// Reached after a key was sent, or when a later non-arrow key replaced
				// pendingAction during the countdown.
				menu.closeMenu();
			}
		}
	}

	private void closeMenu() {
		Controller.getResources(host).releaseSprite(root);
		host.removeOverlay(this);
		host.refresh();
	}
}
