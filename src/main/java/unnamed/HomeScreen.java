package unnamed;

import client.AppMIDlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * The hall shown after login: the first advert as a link, the server notice, the room list and the
 * download button. Choosing a room asks the server for a seat (request 8); the reply comes back
 * here while the hall is current.
 */
public final class HomeScreen extends CommandBar {
	/** 0 right after a login; the post-login step runs once and sets it to 100. */
	public static int loginStage = 100;
	/** Set when a new room list has arrived; the hall rebuilds its list on the next frame. */
	public static boolean roomsChanged = true;
	public static String[] adTitles, adExtras, adLinks;
	/** Marker drawn beside a seat that has raised its hand. */
	public static Image readyImage;
	/** Notice type; types 2 and 5 open actionText as a link. */
	public static int messageType;
	public static String actionText = "";
	private static String adConfigKey = "RMS_AdConfig";

	private RichTextLabel menuCommand = new RichTextLabel("菜单");
	private RichTextLabel enterCommand = new RichTextLabel("进入");
	private RichTextLabel enterItem = new RichTextLabel("进入房间");
	private RichTextLabel settingsItem = new RichTextLabel("游戏设置");
	private RichTextLabel exitItem = new RichTextLabel("退出");
	private RichTextLabel messageLabel = new RichTextLabel("查看");
	private Object exitConfirm = new Object();
	private Widget[] items = null;
	private ItemList roomList = new ItemList();
	private ConnectionParams[] rooms = new ConnectionParams[0];
	private boolean autoEnter;

	public HomeScreen() {
		this(false);
	}

	/**
	 * The flag passed by the login and the failed-entry paths has no visible use; both
	 * constructors build the same hall.
	 */
	public HomeScreen(boolean flag) {
		this.fill = 4095846;
		this.setCaption(null, "游戏大厅");
		this.setCommands(this.menuCommand, this.enterCommand);
		// a reconnect's login, made while the table shows, rejoins that table instead
		this.autoEnter = GameApp.config.autoEnter && GameApp.findTable(GameApp.getCurrentScreen()) == null;
		int y = this.originY;
		// Only the first advert is shown. A title that is null or empty, including one from a
		// short stored record, shows no link.
		if (adTitles != null && adTitles.length > 0 && adTitles[0] != null && adTitles[0].length() > 0) {
			LinkLabel adLabel = new LinkLabel(this, adTitles[0]);
			adLabel.foreground = 0xFFD203;
			adLabel.setPosition(this.originX, y);
			this.addChild(adLabel);
			y += adLabel.getHeight() + 2;
		}
		String message = GameState.serverMessage;
		if (message != null && message.length() > 0) {
			MenuDialog notice = new MenuDialog(this);
			notice.setSize(this.areaWidth, 3 * AppManager.defaultFont.getHeight() + 8);
			notice.setTextColor(0xDCFFBA);
			notice.setTextAndWrap(message, true);
			notice.setCenterCommand(this.messageLabel);
			notice.setPosition(this.originX, y);
			this.addChild(notice);
			y += notice.getHeight() + 2;
		}
		Image buttonImage = loadImage(6, "/local.pak");
		ButtonSprite downloadButton = buttonImage != null ? new ButtonSprite(this, buttonImage) : null;
		// The download button takes space at the bottom, and the room list fills what lies between
		// y and it.
		int bottom = this.originY + this.areaHeight;
		if (downloadButton != null) {
			bottom -= downloadButton.getHeight() + 2;
			downloadButton.setPosition((this.width - downloadButton.getWidth()) / 2, bottom + 2);
		}
		this.roomList.textColor = 14483386;
		this.roomList.highlightColor = 9502665;
		this.roomList.eventTarget = this;
		this.roomList.setPosition(this.originX, y);
		this.roomList.setSize(this.areaWidth, bottom - y);
		this.addChild(this.roomList);
		if (downloadButton != null)
			this.addChild(downloadButton);
		this.refreshRooms();
		this.setFocusItem(this.roomList);
	}

	private void refreshRooms() {
		roomsChanged = false;
		Vector list = RoomList.getRooms();
		Vector shown = new Vector();
		// Null entries are left out, so each index into rooms matches a list item index.
		for (int i = 0; i < list.size(); i++) {
			if (list.elementAt(i) != null)
				shown.addElement(list.elementAt(i));
		}
		this.rooms = new ConnectionParams[shown.size()];
		shown.copyInto(this.rooms);
		String[] texts;
		// The placeholder is made unselectable below. selectedRoom() also returns null for it,
		// because rooms is empty.
		if (this.rooms.length == 0) {
			texts = new String[] { "正在获取房间列表..." };
		} else {
			texts = new String[this.rooms.length];
			for (int i = 0; i < this.rooms.length; i++)
				texts[i] = roomText(this.rooms[i]);
		}
		this.roomList.createTextItems(0, texts, false);
		this.roomList.items[0].selectable = this.rooms.length > 0;
	}

	private static String roomText(ConnectionParams room) {
		StringBuffer text = new StringBuffer(room.label != null ? room.label : "");
		if (room.prefix != null && room.prefix.length() > 0)
			text.append(' ').append(room.prefix);
		if (room.suffix != null && room.suffix.length() > 0)
			text.append(' ').append(room.suffix);
		return text.toString();
	}

	/**
	 * The room id is the zone index of the seat request; the table reads the names set here when
	 * the reply arrives.
	 */
	private void enterRoom(ConnectionParams room) {
		if (room == null)
			return;
		// roomId is cut to a short for both the table index and the request.
		RoomProtocol.tableIndex = (short) room.roomId;
		TableScreen.tableName = room.label;
		TableScreen.roomName = roomText(room);
		RoomProtocol.enterSeat((short) 0, (short) room.roomId);
	}

	private ConnectionParams selectedRoom() {
		int index = UiHelper.indexOfObject(this.roomList.getFocusedChild(), this.roomList.items);
		if (index < 0 || index >= this.rooms.length)
			return null;
		return this.rooms[index];
	}

	private int indexOfItem(Widget item) {
		for (int i = 0; i < (this.items != null ? this.items.length : 0); i++) {
			if (this.items[i] == item)
				return i;
		}
		return -1;
	}

	public final void setAutoEnter(boolean enabled) {
		this.autoEnter = enabled;
	}

	public final boolean handleEvent(Object event, Widget source) {
		if (super.handleEvent(event, source)) {
			return true;
		} else if (event == this.menuCommand) {
			ChoiceList menu = new ChoiceList(null, this);
			menu.setOptions(new Widget[] { this.enterItem, this.settingsItem, this.exitItem });
			// Built once, in menu order, so indexOfItem() reports the menu position to Analytics.
			// Until the menu first opens it is null and indexOfItem() returns -1.
			if (this.items == null)
				this.items = new Widget[] { this.enterItem, this.settingsItem, this.exitItem };
			// Entering is disabled while no rooms are listed.
			menu.setItemEnabled(this.enterItem, this.rooms.length > 0);
			menu.setPosition(0, this.getHeight() - this.getBarHeight() - menu.getHeight());
			menu.showFocused();
			return true;
		} else if (event == this.enterCommand || event == this.enterItem) {
			if (event == this.enterItem)
				Analytics.count(101, this.indexOfItem(this.enterItem), -1);
			this.enterRoom(this.selectedRoom());
			return true;
		} else if (event == this.settingsItem) {
			Analytics.count(101, this.indexOfItem(this.settingsItem), -1);
			SettingsScreen settings = new SettingsScreen();
			settings.attach(this);
			GameApp.setCurrent(settings);
			return true;
		} else if (event == this.exitItem) {
			Analytics.count(101, this.indexOfItem(this.exitItem), -1);
			PopupDialog dialog = new PopupDialog(this, this.exitConfirm);
			dialog.createEditor("是否退出游戏？");
			dialog.showFocused();
			return true;
		} else if (event == this.exitConfirm) {
			((AppMIDlet) GameApp.getInstance().getMidlet()).quitApp();
			return true;
		} else if (source == this.roomList && UiHelper.indexOfObject(event, this.roomList.items) >= 0) {
			this.enterRoom(this.selectedRoom());
			return true;
		}
		return false;
	}

	/**
	 * Reply 8 to the seat request sent from here.
	 */
	public final boolean handleCommand(int command, Object data) {
		if (super.handleCommand(command, data))
			return true;
		if (command == 8) {
			RoomProtocol.handleEnterResult(data);
			return true;
		}
		return false;
	}

	/**
	 * After a login the remembered room is entered once when "下次自动进入游戏" is on.
	 */
	public final void update() {
		super.update();
		if (roomsChanged) {
			this.refreshRooms();
			GameCanvas.getInstance().clearRepaintPending();
		}
		if (loginStage < 100) {
			// The stage is set before trying, so the auto-entry runs only once per login, even
			// when no listed room matches.
			loginStage = 100;
			// A negative lastRoom means no remembered room.
			if (this.autoEnter && GameApp.config.lastRoom >= 0) {
				for (int i = 0; i < this.rooms.length; i++) {
					if (this.rooms[i].roomId == GameApp.config.lastRoom) {
						this.enterRoom(this.rooms[i]);
						break;
					}
				}
			}
		}
	}

	private static Image loadImage(int id, String pak) {
		Image[] images = DataReader.loadImages(new int[] { id }, pak);
		// A null result from the loader gives no image. A non-null array is assumed to hold at
		// least one entry.
		return images != null ? images[0] : null;
	}

	static Widget getMessageLabel(HomeScreen home) {
		return home.messageLabel;
	}

	/**
	 * A table title made from the zone name: markup and outer blanks removed, so formatting a title
	 * again leaves it unchanged.
	 */
	public static String formatTitle(String zoneName) {
		if (zoneName == null)
			return "";
		return RichTextLabel.stripMetaTags(zoneName).trim();
	}

	/**
	 * One record per advert: title, extra text, link.
	 */
	public static void saveAdConfig() {
		int count = adTitles != null ? adTitles.length : 0;
		// With no adverts an empty record set is saved.
		byte[][] records = new byte[count][];
		for (int i = 0; i < count; i++) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			try {
				out.writeUTF(adTitles[i] != null ? adTitles[i] : "");
				out.writeUTF(adExtras != null && adExtras[i] != null ? adExtras[i] : "");
				out.writeUTF(adLinks != null && adLinks[i] != null ? adLinks[i] : "");
			} catch (Exception e) {
			}
			records[i] = bytes.toByteArray();
		}
		DataReader.saveRecords(adConfigKey, records);
	}

	private static void loadAdConfig() {
		byte[][] records = DataReader.loadRecords(adConfigKey);
		if (records == null)
			return;
		String[] titles = new String[records.length];
		String[] extras = new String[records.length];
		String[] links = new String[records.length];
		for (int i = 0; i < records.length; i++) {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(records[i]));
			try {
				titles[i] = in.readUTF();
				extras[i] = in.readUTF();
				links[i] = in.readUTF();
			} catch (Exception e) {
			}
		}
		adTitles = titles;
		adExtras = extras;
		adLinks = links;
	}

	static {
		// Runs once when the class is first used, before any hall reads the advert arrays or the
		// ready marker.
		loadAdConfig();
		readyImage = loadImage(3, "/comm.pak");
	}
}
