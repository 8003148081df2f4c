package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game at the table. Each player has four items, used with keys 1, 3, 7 and 9 or from the
 * item menu (FIRE, 5 or the right soft key). A use plays on this side at once and reaches the
 * other side as game data (command 16), where it plays on the other player's box. The round starts
 * when every seat is ready and ends when both players have used all their items, or when the other
 * player has left the table.
 */
public class Controller extends TableScreen {

	/** Game data operation: an item was used; the value is the item index. */
	private static final short OP_ITEM = 1;

	/** An item's effect is the skill 20 + its index (21, 22 and 23 have effect sprites). */
	private static final int SKILL_BASE = 20;

	private static final int ITEM_COUNT = 4;

	private static final int[] ITEM_KEYS = { Canvas.KEY_NUM1, Canvas.KEY_NUM3, Canvas.KEY_NUM7, Canvas.KEY_NUM9 };

	/** Player boxes: the local player left, the other one right, 29 pixels square at y 7. */
	private static final int[] BOX_X = { 20, 188 };

	private static final int BOX_Y = 7;

	private static final int BOX_SIZE = 29;

	/**
	 * The other player's strip is placed this far to the left of that player's box: 188 - 3 - 55 =
	 * 130.
	 */
	private static final int STRIP_WIDTH = 55;

	private ResourceTable resources;

	private TileSprite itemsButton;

	private SpriteGroup effectGroup;

	private SpriteGroup itemGroup;

	private SpriteGroup markGroup;

	private SpriteGroup startGroup;

	/** Per item: [0] its skill, [1] nonzero while it can be used. */
	private int[][] keyStates;

	/** Items left to the local player: [0] the count, and the count shown. */
	private int[] itemsLeft;

	private int[] itemsShown;

	/** Items left to the other player: [1] the count, and the count shown. */
	private int[] otherItemsLeft;

	private int[] otherItemsShown;

	/** The item just used here, and the one just used by the other player; -1 for none. */
	private int selection;

	private int otherSelection;

	private boolean busy;

	private boolean running;

	private boolean roundOn;

	private TileSprite[] itemTiles;

	private SlotRefreshTask slotRefresher;

	private Event startWidget;

	private Widget bubble;

	private TimedAnimator bubbleTimer;

	private Widget joinNotice;

	private int repaintLeft, repaintTop, repaintRight, repaintBottom;

	public Controller() {
		super(0);
	}

	public void onCreate() {
		setResourcePath("/game.pak");
		// Thresholds and names pair up by index, five of each.
		levelThresholds = new int[] { 0, 100, 300, 1000, 3000 };
		levelNames = new String[] { "新手", "初级", "中级", "高级", "大师" };
		autoStart = true;
		fill = 0x1D4F31;
		resources = ResourceTable.load("/gameAni.pak");
		// Only the effect and mark groups are loaded here; item and start frames are loaded onto
		// copies when they are used.
		effectGroup = (SpriteGroup) resources.getEntry(4, 0);
		itemGroup = (SpriteGroup) resources.getEntry(4, 1);
		markGroup = (SpriteGroup) resources.getEntry(4, 2);
		startGroup = (SpriteGroup) resources.getEntry(4, 3);
		resources.loadSprite(effectGroup);
		resources.loadSprite(markGroup);
		Image[] images = loadImages(new int[] { 2, 3 });
		itemsButton = new TileSprite();
		itemsButton.setImage(images[0], 4);
		itemsButton.setFrame(0);
		keyStates = new int[ITEM_COUNT][2];
		itemsLeft = new int[2];
		itemsShown = new int[2];
		otherItemsLeft = new int[2];
		otherItemsShown = new int[2];
		selection = -1;
		otherSelection = -1;
		itemTiles = new TileSprite[ITEM_COUNT];
		for (int i = 0; i < ITEM_COUNT; i++) {
			TileSprite tile = new TileSprite();
			// refreshTiles uses frame i for a usable item and ITEM_COUNT + i for one that is not
			// usable, so the sheet must hold 8 frames.
			tile.configure(images[1], 0, 0, images[1].getWidth(), images[1].getHeight(), ITEM_COUNT, 2);
			tile.selectable = false;
			itemTiles[i] = tile;
			addChild(tile);
		}
		slotRefresher = new SlotRefreshTask(this);
		slotRefresher.setObjectData(0, itemTiles);
		addChild(slotRefresher);
		// keyStates are still all 0 here, so every tile starts on its unusable frame (4 to 7).
		refreshTiles();
	}

	/**
	 * First frame: the item tiles go in a row above the command bar.
	 */
	public void onEnter() {
		int w = itemTiles[0].getWidth();
		int gap = 8;
		// The row is centred: width 240 with 40-pixel tiles and 8-pixel gaps gives x = (240 - 160
		// - 24) / 2 = 28.
		int x = (width - ITEM_COUNT * w - (ITEM_COUNT - 1) * gap) / 2;
		int y = height - bottomBarHeight - itemTiles[0].getHeight() - 6;
		for (int i = 0; i < ITEM_COUNT; i++)
			itemTiles[i].setPosition(x + i * (w + gap), y);
	}

	public void enterAll() {
		super.enterAll();
		running = true;
	}

	public void exitAll() {
		super.exitAll();
		running = false;
	}

	/**
	 * The local player's box is on the left, the other player's on the right.
	 */
	public void setSeat(GameIcon seat) {
		super.setSeat(seat);
		if (seat != null && seat.state != 6)
			seat.setPosition(BOX_X[seat.seatIndex == currentSeat ? 0 : 1], BOX_Y);
	}

	/**
	 * Starts a round: both players get their items back; they can use them once the start
	 * countdown is over.
	 */
	public void startRound() {
		for (int i = 0; i < ITEM_COUNT; i++) {
			// Skills 20 to 23, one per item.
			keyStates[i][0] = SKILL_BASE + i;
			// Items stay unusable during the countdown; onGameStart enables them.
			keyStates[i][1] = 0;
		}
		itemsLeft[0] = itemsShown[0] = ITEM_COUNT;
		// The local count lives at index [0] and the other player's at [1]; the shown counts are
		// reset along with them.
		otherItemsLeft[1] = otherItemsShown[1] = ITEM_COUNT;
		selection = otherSelection = -1;
		roundOn = true;
		super.startRound();
		refreshTiles();
	}

	public Widget createTimedWidget() {
		SpriteFrame go = new SpriteFrame();
		go.copyFrom(startGroup.getFrame(0));
		resources.loadSprite(go);
		Event widget = go.createAnimator();
		widget.setPosition((width - widget.getWidth()) / 2, (height - widget.getHeight()) / 2);
		go.setPosition(0, 0);
		widget.setListener(new CommandHandler(this, go));
		countdown = 20;
		startWidget = widget;
		return widget;
	}

	/**
	 * The start countdown is over: the items can be used, unless the round already ended (the
	 * other player left).
	 */
	public void onGameStart() {
		if (startWidget != null) {
			// startWidget is cleared so this runs once per countdown.
			startWidget.handleEvent(startWidget, this);
			startWidget = null;
		}
		// The round may have ended during the countdown, for example when the other player left.
		if (!isInGame())
			return;
		for (int i = 0; i < ITEM_COUNT; i++)
			keyStates[i][1] = 1;
		refreshTiles();
		// The right soft key only becomes the items button once items can be used.
		setCommands(menuButton, itemsButton);
	}

	/**
	 * Ends the round: no item can be used until the next one.
	 */
	public void endRound() {
		roundOn = false;
		for (int i = 0; i < ITEM_COUNT; i++)
			keyStates[i][1] = 0;
		refreshTiles();
		super.endRound();
	}

	public void update() {
		// Both are reset each frame: tasks may set busy during super.update, and -1 marks the
		// repaint area as empty for setRepaintArea.
		busy = false;
		repaintRight = -1;
		super.update();
		if (busy) {
			// While any task reports busy, the whole screen is repainted.
			GameCanvas.getInstance().setRepaintArea(0, 0, width, height);
			GameCanvas.getInstance().clearRepaintPending();
		}
		if (!isInGame() && !hasTimedWidget() && allSeatsReady()) {
			startRound();
		} else if (isInGame() && roundOn && (itemsLeft[0] <= 0 && otherItemsLeft[1] <= 0 || !allSeatsTaken())) {
			endRound();
		}
	}

	private boolean allSeatsTaken() {
		for (int i = 0; i < seats.length; i++)
			if (seats[i] == null)
				return false;
		return true;
	}

	private boolean allSeatsReady() {
		for (int i = 0; i < seats.length; i++)
			if (seats[i] == null || seats[i].state != 3)
				return false;
		return true;
	}

	public boolean handleKey(int keyCode, int action) {
		if (super.handleKey(keyCode, action))
			return true;
		return sendKeyEvent(keyCode, action);
	}

	/**
	 * The game keys: 1, 3, 7 and 9 use items 0 to 3, FIRE and 5 open the item menu. The item
	 * menu sends its choice here directly, past its own overlay.
	 */
	public final boolean sendKeyEvent(int keyCode, int action) {
		// Item keys do nothing during the countdown or outside a round.
		if (!isInGame() || hasTimedWidget())
			return false;
		for (int i = 0; i < ITEM_KEYS.length; i++) {
			if (keyCode == ITEM_KEYS[i]) {
				if (keyStates[i][1] != 0)
					useItem(i);
				// An item key is consumed even when that item is already used, so it never reaches
				// other handling.
				return true;
			}
		}
		if (action == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) {
			openItemMenu();
			return true;
		}
		return false;
	}

	public boolean handleEvent(Object event, Widget source) {
		if (joinNotice != null && event instanceof TimedAnimator && ((TimedAnimator) event).target == joinNotice) {
			removeChild(joinNotice);
			joinNotice = null;
			return true;
		}
		if (event != null && event == bubbleTimer) {
			removeChild(bubble);
			bubble = null;
			bubbleTimer = null;
			return true;
		}
		if (event != null && event == itemsButton) {
			if (isInGame() && !hasTimedWidget())
				openItemMenu();
			return true;
		}
		return super.handleEvent(event, source);
	}

	private void openItemMenu() {
		// Keeps a second item menu from being stacked on an open one.
		if (getOverlayCount() > 0 && getLastOverlay() instanceof ActionMenu)
			return;
		// The menu only opens when at least one item can still be used.
		for (int i = 0; i < ITEM_COUNT; i++) {
			if (keyStates[i][1] != 0) {
				addOverlay(new ActionMenu(this));
				refresh();
				return;
			}
		}
	}

	public final void refresh() {
		GameCanvas.getInstance().clearRepaintPending();
	}

	private void useItem(int item) {
		// Disabled first, so a repeated key cannot use the same item twice.
		keyStates[item][1] = 0;
		itemsLeft[0]--;
		selection = item;
		refreshTiles();
		MenuUpdateTask flash = new MenuUpdateTask(this, itemTiles[item]);
		flash.setContent(copyOf(markGroup.getFrame(1)));
		flash.setPosition(itemTiles[item].getX(), itemTiles[item].getY());
		flash.selectable = false;
		addChild(flash);
		playItem(0, item);
		sendGameData(OP_ITEM, item);
	}

	/**
	 * Shows a use on the box of the player who used it (agent 0 here, 1 the other player): the
	 * item for a second, the skill effect, and the items-left strip beside the box.
	 */
	private void playItem(int agent, int item) {
		long now = System.currentTimeMillis();
		SpriteFrame icon = new SpriteFrame();
		icon.copyFrom(itemGroup.getFrame(item));
		resources.loadSprite(icon);
		icon.setPosition(BOX_X[agent] + (BOX_SIZE - icon.getWidth()) / 2, BOX_Y + BOX_SIZE + 16);
		DelayTask shown = new DelayTask(this, now);
		shown.setContent(icon);
		shown.selectable = false;
		addChild(shown);
		TimedWaitTask effect = new TimedWaitTask(this, now);
		effect.setIntData(0, agent);
		effect.setIntData(1, keyStates[item][0]);
		effect.setIntData(2, 0);
		effect.selectable = false;
		addChild(effect);
		Event strip = agent == 0 ? new SelectionTask(this) : new UpdateHandler(this);
		strip.setContent(copyOf(markGroup.getFrame(0)));
		// The local strip starts 3 pixels right of its box (20 + 29 + 3 = 52); the other player's
		// ends 3 pixels left of its box, at 130.
		strip.setPosition(agent == 0 ? BOX_X[0] + BOX_SIZE + 3 : BOX_X[1] - 3 - STRIP_WIDTH, BOX_Y);
		strip.selectable = false;
		addChild(strip);
	}

	/**
	 * The copy shares the frames but restarts at frame 0, plays once and has no offset, so it
	 * paints at its Event's position.
	 */
	private static SpriteFrame copyOf(AnimatedSprite frame) {
		SpriteFrame copy = new SpriteFrame();
		copy.copyFrom(frame);
		copy.setFrame(0);
		copy.loop = false;
		copy.setPosition(0, 0);
		return copy;
	}

	private void refreshTiles() {
		for (int i = 0; i < ITEM_COUNT; i++)
			itemTiles[i].setFrame(keyStates[i][1] != 0 ? i : ITEM_COUNT + i);
	}

	private void sendGameData(short op, int value) {
		DataWriter body = new DataWriter();
		DataWriter out = new DataWriter();
		try {
			// Op goes under key 0 and the item under key 1, the same keys handleExtra reads.
			body.writeShort(op, 0);
			body.writeShort((short) value, 1);
			out.writeBytes(body.toByteArray(), 0);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		ItemListData req = UiHelper.createRequest(GameApp.config.accountId);
		byte[] data = UiHelper.addRequest((short) 16, req, out);
		GameApp.getApp().sendRequest(data);
	}

	/**
	 * Game data from the other player (command 16): an item use plays on the other player's box.
	 */
	public boolean handleExtra(Object data) {
		DataReader reader = (DataReader) data;
		try {
			short op = reader.read((short) 0, 0, true);
			// Defaults to -1 when absent, which fails the range check below.
			short item = reader.read((short) -1, 1, true);
			// otherItemsLeft caps the other player at four uses a round, whatever arrives.
			if (op == OP_ITEM && isInGame() && item >= 0 && item < ITEM_COUNT && otherItemsLeft[1] > 0) {
				otherItemsLeft[1]--;
				otherSelection = item;
				playItem(1, item);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
		return true;
	}

	public CommandBar createGameDialog() {
		StringBuffer text = new StringBuffer("[meta fontColor=\"11460592\" /]本局结束[meta fontColor=\"14483386\" /]");
		for (int i = 0; i < seats.length; i++) {
			GameIcon seat = seats[i];
			if (seat != null)
				text.append("\n").append(seat.nickname).append("  ").append(levelName(seat.score))
						.append("  积分：").append(seat.score);
		}
		return createDialog(text.toString());
	}

	public CommandBar createOutDialog() {
		return createDialog("举手后开始下一局");
	}

	private CommandBar createDialog(String content) {
		CommandBar dialog = new ResultDialog();
		// A negative bottom means no bar of its own, so the dialog's commands show on the table's
		// bar.
		dialog.setBarHeight(0, -1);
		RichTextLabel label = new RichTextLabel();
		// Wrap width is width - 64: the box is width - 40 with 12 pixels of padding on each side.
		// A 240-pixel screen gives a 200-pixel box and 176 pixels of text.
		label.setText(content, width - 64, true);
		label.selectable = false;
		label.setPosition(12, 12);
		ImageSprite box = new ImageSprite();
		box.addChild(label);
		box.setSize(width - 40, label.getHeight() + 24);
		dialog.addChild(box);
		dialog.setSize(box.getWidth(), box.getHeight());
		// Centred vertically in the space above the command bar.
		dialog.setPosition(20, (height - bottomBarHeight - box.getHeight()) / 2);
		return dialog;
	}

	/**
	 * The table title and notices: a framed text line under the player boxes.
	 */
	public Widget createMessageWidget(String content) {
		RichTextLabel label = new RichTextLabel();
		label.setText(content != null ? content : "", width - 64, true);
		label.selectable = false;
		label.setPosition(12, 6);
		ImageSprite box = new ImageSprite();
		box.addChild(label);
		box.setSize(width - 40, label.getHeight() + 12);
		// 40 pixels under the boxes, at y 7 + 29 + 40 = 76.
		box.setPosition(20, BOX_Y + BOX_SIZE + 40);
		return box;
	}

	/**
	 * The notice of a player who joined lies on the table until its timer fires; a newer one
	 * replaces it.
	 */
	public Widget createJoinNotice(GameIcon gameIcon) {
		// Any earlier notice is removed, so only one lies on the table at a time.
		removeChild(joinNotice);
		joinNotice = super.createJoinNotice(gameIcon);
		addChild(joinNotice);
		return joinNotice;
	}

	/**
	 * A chat line shows under the sender's box for three seconds.
	 */
	protected void showSeatMessage(GameIcon seat, String msg) {
		if (bubble != null)
			removeChild(bubble);
		RichTextLabel label = new RichTextLabel();
		label.setText(msg, width / 2 - 8, true);
		label.selectable = false;
		label.fill = 0xFFFFE0;
		label.textColor = 0x000000;
		// Centred under the sender, then kept at least 4 pixels inside both screen edges; the
		// half-width wrap leaves room for that.
		int x = seat.getX() + (seat.getWidth() - label.getWidth()) / 2;
		if (x < 4)
			x = 4;
		if (x + label.getWidth() > width - 4)
			x = width - 4 - label.getWidth();
		label.setPosition(x, seat.getY() + seat.getHeight() + 16);
		bubble = label;
		addChild(bubble);
		bubbleTimer = new TimedAnimator();
		bubbleTimer.setListener(this);
		bubbleTimer.schedule(3000, 1);
		refresh();
	}

	public void paintChildren(Graphics g) {
		g.setColor(0x9FEA8E);
		// drawRect covers width + 1 pixels, so each 31-pixel frame sits one pixel outside the
		// 29-pixel box.
		g.drawRect(BOX_X[0] - 1, BOX_Y - 1, BOX_SIZE + 1, BOX_SIZE + 1);
		g.drawRect(BOX_X[1] - 1, BOX_Y - 1, BOX_SIZE + 1, BOX_SIZE + 1);
		if (isInGame()) {
			g.setColor(0xFFFFFF);
			g.drawString("道具 " + itemsShown[0], BOX_X[0] + BOX_SIZE + 6, BOX_Y + 8, Graphics.TOP | Graphics.LEFT);
			g.drawString("道具 " + otherItemsShown[1], BOX_X[1] - 6, BOX_Y + 8, Graphics.TOP | Graphics.RIGHT);
			g.setColor(0xFFD203);
			if (selection >= 0) {
				TileSprite tile = itemTiles[selection];
				g.drawRect(tile.getX() - 2, tile.getY() - 2, tile.getWidth() + 3, tile.getHeight() + 3);
			}
			if (otherSelection >= 0)
				g.drawRect(BOX_X[1] - 3, BOX_Y - 3, BOX_SIZE + 5, BOX_SIZE + 5);
		}
		// The boxes and counts are drawn first, so the children paint on top of them.
		super.paintChildren(g);
	}

	/**
	 * Asks for a repaint of the area; the areas asked for in one frame are joined.
	 */
	public final void setRepaintArea(int x, int y, int w, int h) {
		// repaintRight < 0 means nothing has been asked for yet this frame; update resets it to
		// -1.
		if (repaintRight < 0) {
			repaintLeft = x;
			repaintTop = y;
			repaintRight = x + w;
			repaintBottom = y + h;
		} else {
			repaintLeft = Math.min(repaintLeft, x);
			repaintTop = Math.min(repaintTop, y);
			repaintRight = Math.max(repaintRight, x + w);
			repaintBottom = Math.max(repaintBottom, y + h);
		}
		GameCanvas canvas = GameCanvas.getInstance();
		canvas.setRepaintArea(repaintLeft, repaintTop, repaintRight - repaintLeft, repaintBottom - repaintTop);
		canvas.clearRepaintPending();
	}

	static TileSprite getItemsButton(Controller c) {
		return c.itemsButton;
	}

	static ResourceTable getResources(Controller c) {
		return c.resources;
	}

	static int[][] getKeyStates(Controller c) {
		return c.keyStates;
	}

	static void clearSelection(Controller c) {
		c.selection = -1;
	}

	static int[] getItemsShown(Controller c) {
		return c.itemsShown;
	}

	static int[] getItemsLeft(Controller c) {
		return c.itemsLeft;
	}

	static void clearOtherSelection(Controller c) {
		c.otherSelection = -1;
	}

	static int[] getOtherItemsShown(Controller c) {
		return c.otherItemsShown;
	}

	static int[] getOtherItemsLeft(Controller c) {
		return c.otherItemsLeft;
	}

	static void setBusy(Controller c, boolean busy) {
		c.busy = busy;
	}

	static SpriteFrame getSpriteA(Controller c) {
		return (SpriteFrame) c.effectGroup.getFrame(0);
	}

	static SpriteFrame getSpriteB(Controller c) {
		return (SpriteFrame) c.effectGroup.getFrame(1);
	}

	static SpriteFrame getSpriteC(Controller c) {
		return (SpriteFrame) c.effectGroup.getFrame(2);
	}

	static boolean isRunning(Controller c) {
		return c.running;
	}

	/**
	 * The round dialogs: their commands go to the table they are shown on.
	 */
	private static final class ResultDialog extends CommandBar {

		public boolean handleEvent(Object event, Widget source) {
			if (super.handleEvent(event, source))
				return true;
			// The back command is handled first by super; every other event goes to the listener
			// and counts as handled, whether or not the listener takes it.
			if (listener != null) {
				listener.handleEvent(event, source);
				return true;
			}
			return false;
		}
	}
}
