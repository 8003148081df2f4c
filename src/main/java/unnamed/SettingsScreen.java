/*
 * Runs the settings screen: two volume rows, each with a three-segment bar, a checkbox list for
 * vibration and auto entry, and an entry that opens the phrase editor. Its state lives in static
 * fields, so other screens read the same values; for example, BrowserScreen reads the three
 * browser flags. saveSettings and loadSettings move all of this through one record, field by field
 * in a fixed order. savePhrases and loadPhrases keep savedPhrases in a separate record. Volume
 * changes are saved at once, while the checkboxes are only read back when the done command fires.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 
 * 本类提供游戏设置的管理工作，音乐，音效音量管理，震动开启关闭，下次自动进入游戏等设置的管理工作， 并提供保存游戏设置的功能.
 * <p>
 * 配置文件的载入 {@link #loadSettings()}
 * <p>
 * 提供保存游戏配置 {@link #saveSettings()} .
 * <p>
 * 快捷短语的保存 {@link #savePhrases()}
 * <p>
 * 快捷短语的载入 {@link #loadPhrases()}
 */
public final class SettingsScreen extends CommandBar {
    /**
     * Persisted browser flag; BrowserScreen.applyStyle picks font size 0 when it is true and 8
     * otherwise.
     */
    public static boolean browserMediumFont;

    /** Flag for loading images in the browser */
    public static boolean browserLoadImages = true;

    /**
     * Persisted browser flag; when true, BrowserScreen uses a white highlight instead of the blue
     * one.
     */
    public static boolean browserWhiteHighlight;

    /**
     * Set when the browser style should be reapplied; BrowserScreen.update clears it and calls
     * applyStyle. It is also written to and read from the settings record.
     */
    public static boolean browserStyleChanged;

    /** Flag for vibration */
    public static boolean vibrateOn = true;
    /** 记录快捷聊天短语内容 */
    public static Vector quickPhrases = new Vector();
    /** 记录已经保存的短语 */
    public static Vector savedPhrases = new Vector();
    /** 标识是否要开启通知 */
    public static boolean autoLogin = true;

    /** RMS key for login setup */
    private static String loginSettingKey = "QQRMS_LoginSetting";//$NON-NLS-1$

    /** RMS key for chat phrases */
    private static String chatContentKey = "QQRMS_DynamicChatContent";//$NON-NLS-1$

    /** RMS name for update */
    public static String updateKey = "QQRMS_update";//$NON-NLS-1$

    /** Tab names */
    private String[] tabNames = { "音乐", "音效" };//$NON-NLS-1$

    /** Tab items */
    private Widget[] tabItems = new Widget[tabNames.length];

    /**
     * optionItems[i] holds the three bar widgets of tab row i; refreshOptionBars recolours them
     * from the matching volume.
     */
    private Widget[][] optionItems = new Widget[tabNames.length][];

    /** Vibrate item */
    private RichTextLabel vibrateItem;

    /** Auto re-start item */
    private RichTextLabel autoEnterItem;

    /** Edit quickly phrases item */
    private RichTextLabel editPhrasesItem;

    /** Done item */
    private RichTextLabel doneItem = new RichTextLabel("完成");//$NON-NLS-1$

    /** List for option items */
    private ItemList optionsList;

    /**
     * Constructor.
     */
    public SettingsScreen() {
    	// not show title
    	showTitle = false;

    	// layout
    	fill = 0x003E7F66;
    	setCaption(null, "游戏设置");//$NON-NLS-1$
    	// Only a left command (done) is set; the right slot is left empty.
    	setCommands(doneItem, null);
    	fixedLayout = true;

    	// load settings
    	loadSettings();

    	// load items
    	int[] imageIds = new int[] { 16, 14 };
    	Image[] images = DataReader.loadImages(imageIds, "/comm.pak");
    	// add tab
    	int posY = originY;
    	for (int i = 0; i < tabNames.length; i++) {
    		// create tab
    		RichTextLabel item = new RichTextLabel(tabNames[i]);

    		// create tools
    		TileSprite left = new TileSprite(images[0]);
    		// previous and next are built from the same image; next gets a different frame.
    		TileSprite previous = new TileSprite(images[1]);
    		TileSprite next = new TileSprite(images[1]);
    		next.setFrame(131072);

    		// layout
    		previous.setPosition(3, (item.getHeight() - previous.getHeight()) / 2);
    		next.setPosition(areaWidth - next.getWidth() - 3,
    				(item.getHeight() - next.getHeight()) / 2);

    		// now 2 images are not selectable
    		previous.selectable = false;
    		next.selectable = false;

    		// add tools
    		tabItems[i] = item;
    		tabItems[i].focusedFill = 0x003E7F66;
    		tabItems[i].focusedBorder = 0x009FEA8E;
    		tabItems[i].addChild(previous);
    		tabItems[i].addChild(next);

    		// set text color
    		item.foreground = 0x00DCFFBA;
    		item.textColorActive = 0x0090FFC9;

    		// set position
    		item.scrollX = previous.getX() + previous.getWidth() + 3;
    		// tabItems[i].getWidth() is still the label's own width here, because the row is
    		// widened to areaWidth only a few lines below; this order places the icon just after
    		// the label text.
    		left.setPosition(item.scrollX + tabItems[i].getWidth() + 10, (item.getHeight() - left.getHeight()) / 2);
    		left.selectable = false;

    		// set size
    		tabItems[i].setSize(areaWidth, tabItems[i].getHeight());
    		tabItems[i].addChild(left);

    		// The bars start 5 pixels after the icon and share the bottom line barY. For example,
    		// a row 25 high gives barY 20, so bars of height 5, 10 and 15 sit at y 15, 10 and 5,
    		// at x offsets 0, 15 and 30 from barOffset.
    		int barOffset = left.getX() + left.getWidth() + 5;
    		int barY = (tabItems[i].getHeight() + 15) / 2;

    		int count = 3;
    		optionItems[i] = new Widget[count];
    		for (int index = 0; index < optionItems[i].length; index++) {
    			optionItems[i][index] = new Widget();
    			optionItems[i][index].selectable = false;
    			optionItems[i][index].setSize(10, (index + 1) * 5);
    			optionItems[i][index].setPosition(barOffset + index * 15, barY - optionItems[i][index].getHeight());
    			tabItems[i].addChild(optionItems[i][index]);
    		}

    		// set position
    		tabItems[i].setPosition(originX, posY);
    		// Rows are stacked downward; the final posY becomes the top of the options list.
    		posY += tabItems[i].getHeight();

    		// add into window
    		addChild(tabItems[i]);
    	}
    	// set option(audio) bars
    	refreshOptionBars();

    	// create item list
    	optionsList = new ItemList();
    	optionsList.setMargins(0, 0);
    	vibrateItem = new RichTextLabel("震动");//$NON-NLS-1$
    	vibrateItem.foreground = 0x00DCFFBA;
    	vibrateItem.textColorActive = 0x0090FFC9;

    	autoEnterItem = new RichTextLabel("下次自动进入游戏");//$NON-NLS-1$
    	autoEnterItem.foreground = 0x00DCFFBA;
    	autoEnterItem.textColorActive = 0x0090FFC9;

    	optionsList.setItems(2, new Widget[] { vibrateItem, autoEnterItem });
    	// set size
    	optionsList.setSize(areaWidth, optionsList.contentLength + 2 * optionsList.marginY);
    	optionsList.setPosition(originX, posY);
    	optionsList.setChecked(0, vibrateOn);
    	// The second checkbox is labelled for auto entry but starts from config.autoEnter and
    	// is read back into setAutoEnter and saveAutoEnter.
    	optionsList.setChecked(1, GameApp.config.autoEnter);

    	// add into screen
    	addChild(optionsList);

    	// edit phrases item
    	editPhrasesItem = new RichTextLabel("编辑快捷聊天语句");//$NON-NLS-1$
    	editPhrasesItem.scrollX = 4;
    	editPhrasesItem.foreground = 0x00DCFFBA;
    	editPhrasesItem.focusedFill = 0x003E7F66;
    	editPhrasesItem.focusedBorder = 0x009FEA8E;
    	editPhrasesItem.textColorActive = 0x0090FFC9;

    	// set size
    	editPhrasesItem.setSize(tabItems[0].getWidth(), editPhrasesItem.getHeight());
    	// The phrase entry sits directly below the options list.
    	editPhrasesItem.setPosition(originX, optionsList.getY() + optionsList.getHeight());
    	editPhrasesItem.setListener(this);
    	editPhrasesItem.keyHandling = true;
    	// add item to window
    	addChild(editPhrasesItem);

    }

    public final boolean handleEvent(Object event, Widget source) {
    	if (super.handleEvent(event, source)) {
    		return true;
    	}

    	// Vibration comes from checkbox 0. The auto-entry value from checkbox 1 goes to HomeScreen
    	// only when that is the previous screen, but it is passed to LoginScreen.saveAutoEnter
    	// every time.
    	if (event == doneItem) {
    		// update options
    		vibrateOn = optionsList.isChecked(0);
    		Widget top = getPreviousScreen();
    		if (top != null && top instanceof HomeScreen) {
    			((HomeScreen) top).setAutoEnter(optionsList.isChecked(1));
    		}

    		LoginScreen.saveAutoEnter(optionsList.isChecked(1), GameApp.config.lastRoom);

    		// save setting
    		saveSettings();

    		// close
    		handleEvent(getBackCommand(), this);
    		return true;
    	} else if (event == editPhrasesItem) {
    		// show edit phrases screen
    		if (quickPhrases.size() <= 0) {
    			// Reloads every stored setting, not just the phrases; when no phrases are stored,
    			// loadSettings fills in the default list.
    			loadSettings();
    		}

    		// temp array to store phrases
    		String[] src = new String[quickPhrases.size()];
    		for (int i = 0; i < quickPhrases.size(); i++) {
    			src[i] = new String((String) quickPhrases.elementAt(i));
    		}
    		// create
    		QuickPhraseEditor dialog = new QuickPhraseEditor(src);

    		dialog.attach(this);
    		// show screen
    		GameApp.setCurrent(dialog);
    		return true;
    	} else {
    		// do nothing
    		return false;
    	}
    }

    // adjust the volume of the focused tab
    public final boolean handleKey(int key, int type) {
    	if (super.handleKey(key, type)) {
    		return true;
    	}

    	Widget item = getFocusedChild();
    	for (int i = 0; i < tabItems.length; i++) {
    		if (item == tabItems[i]) {
    			if (type == Canvas.LEFT) {
    				// Row 0 lowers the clip volume and row 1 the volume, by 33 each, stopping at
    				// 0. Example: 50 becomes 17, and then 0 because 17 - 33 is negative.
    				if (i == 0)
    					SoundPlayer.setClipVolume(
    							(byte) ((SoundPlayer.getClipVolume() - 33) >= 0 ? (SoundPlayer.getClipVolume() - 33) : 0));
    				else
    					SoundPlayer.setVolume((byte) ((SoundPlayer.getVolume() - 33) >= 0 ? (SoundPlayer.getVolume() - 33)
    							: 0));

    				// refresh
    				refreshOptionBars();
    				// Each step is written to the store at once, without waiting for done.
    				saveSettings();
    				return true;
    			}
    			if (type == Canvas.RIGHT) {
    				// Raising adds 33 but stops at 99. Example: 66 + 33 is not below 99, so the
    				// result is 99; starting from 50, the values run 83 and then 99.
    				if (i == 0)
    					SoundPlayer
    							.setClipVolume((byte) ((SoundPlayer.getClipVolume() + 33) < 99 ? (SoundPlayer
    									.getClipVolume() + 33) : 99));
    				else
    					SoundPlayer.setVolume((byte) ((SoundPlayer.getVolume() + 33) < 99 ? (SoundPlayer.getVolume() + 33)
    							: 99));

    				// refresh
    				refreshOptionBars();
    				saveSettings();
    				return true;
    			}
    		}
    	}
    	return false;
    }

    /**
     * Save all the settings.
     *
     */
    public static void saveSettings() {
    	// Record layout: four browser booleans, volume byte, vibrate boolean, clip volume byte,
    	// autoLogin boolean, phrase count int, then one UTF string per phrase. loadSettings must
    	// read in exactly this order.
    	ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    	DataOutputStream out = new DataOutputStream(bytes);
    	try {
    		out.writeBoolean(browserMediumFont);
    		out.writeBoolean(browserLoadImages);
    		out.writeBoolean(browserWhiteHighlight);
    		out.writeBoolean(browserStyleChanged);
    		out.writeByte(SoundPlayer.getVolume());
    		out.writeBoolean(vibrateOn);
    		// store extra voice bar
    		out.writeByte(SoundPlayer.getClipVolume());
    		// store auto-login option
    		out.writeBoolean(autoLogin);

    		out.writeInt(quickPhrases.size());
    		for (int i = 0; i < quickPhrases.size(); i++) {
    			out.writeUTF(((String) quickPhrases.elementAt(i)));
    		}
    	} catch (Exception e) {
    		// never
    	}
    	// All settings go into a single record under loginSettingKey.
    	byte[][] data = new byte[1][];
    	data[0] = bytes.toByteArray();
    	DataReader.saveRecords(loginSettingKey, data);
    }

    public static void savePhrases() {
    	// An empty list returns early, so it never overwrites stored phrases.
    	if (savedPhrases != null && savedPhrases.size() <= 0) {
    		return;
    	}
    	ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    	DataOutputStream out = new DataOutputStream(bytes);
    	try {
    		out.writeInt(savedPhrases.size());
    		for (int i = 0; i < savedPhrases.size(); i++) {
    			out.writeUTF(((String) savedPhrases.elementAt(i)));
    		}
    	} catch (Exception e) {
    		// never
    	}
    	byte[][] data = new byte[1][];
    	data[0] = bytes.toByteArray();
    	DataReader.saveRecords(chatContentKey, data);
    }

    /** 载入short cut */
    public static void loadPhrases() {
    	byte[][] data = null;
    	data = DataReader.loadRecords(chatContentKey);
    	try {
    		// When no record exists, reading data[0] throws inside the try and the catch absorbs
    		// it, so the default phrases below are used.
    		ByteArrayInputStream bytes = new ByteArrayInputStream(data[0]);
    		DataInputStream in = new DataInputStream(bytes);

    		int count = in.readInt();
    		// The list is cleared only once the count has been read.
    		savedPhrases.removeAllElements();
    		for (int i = 0; i < count; i++) {
    			savedPhrases.addElement(in.readUTF());
    		}

    	} catch (Exception e) {
    		// never
    	}
    	// Falls back to three built-in strings when nothing was loaded.
    	if (savedPhrases.size() <= 0) {
    		int[] stringIds = { 8, 7, 6 };
    		String[] strings = DataReader.loadStrings(stringIds);
    		for (int i = 0; i < strings.length; i++) {
    			savedPhrases.addElement(new String(strings[i]));
    		}
    	}
    }

    /**
     * Load settings.
     *
     */
    public static void loadSettings() {
    	byte[][] data = null;
    	data = DataReader.loadRecords(loginSettingKey);
    	try {
    		// A read failure stops the sequence part way through: fields read before it keep their
    		// new values, and later fields keep whatever they held before.
    		ByteArrayInputStream bytes = new ByteArrayInputStream(data[0]);
    		DataInputStream in = new DataInputStream(bytes);

    		browserMediumFont = in.readBoolean();
    		browserLoadImages = in.readBoolean();
    		browserWhiteHighlight = in.readBoolean();
    		browserStyleChanged = in.readBoolean();
    		SoundPlayer.setVolume(in.readByte());
    		vibrateOn = in.readBoolean();
    		// load extra voice bar
    		SoundPlayer.setClipVolume(in.readByte());
    		// load auto-login option
    		autoLogin = in.readBoolean();

    		int count = in.readInt();
    		// Existing phrases are dropped only after the count has been read.
    		quickPhrases.removeAllElements();
    		for (int i = 0; i < count; i++) {
    			quickPhrases.addElement((in.readUTF()));
    		}
    	} catch (Exception e) {
    		// never
    	}
    	// When no phrase was read, the list is filled with twelve built-in strings.
    	if (quickPhrases.size() <= 0) {
    		int[] stringIds = { 8, 7, 6, 4, 2, 1, 0, 10, 3, 9, 11, 5 };
    		String[] strings = DataReader.loadStrings(stringIds);
    		for (int i = 0; i < strings.length; i++) {
    			quickPhrases.addElement(new String(strings[i]));
    		}
    	}
    }

    /**
     * Refresh option bars.
     */
    private void refreshOptionBars() {
    	// Indexed by row, matching handleKey: row 0 shows the clip volume and row 1 the volume.
    	int[] values = new int[] { SoundPlayer.getClipVolume(), SoundPlayer.getVolume() };
    	for (int i = 0; i < optionItems.length; i++) {
    		for (int j = 0; j < optionItems[i].length; j++) {
    			// Bar j is lit while j < value / 33. Example: 66 lights two bars, 99 lights three,
    			// and 32 lights none.
    			if (j < values[i] / 33) {
    				// set selected status color
    				optionItems[i][j].fill = 0x00E5BF02;
    			} else {
    				// set normal status color
    				optionItems[i][j].fill = 0x0022514A;
    			}
    			// set border color
    			optionItems[i][j].border = 0x003E7F66;
    		}
    	}
    }

    public final void paintBackground(Graphics g) {
    	// fill background
    	super.paintBackground(g);

    	// separator lines between the rows
    	int labelHeight = tabItems[0].getHeight();
    	int offsetY = tabItems[0].getY() + tabItems[0].getHeight();
    	// Draws one separator per row boundary from the bottom of the first tab down, assuming
    	// every row is as tall as the first tab. Each separator is a dark line with a lighter line
    	// just below it.
    	int count = tabNames.length + 3;
    	for (int i = 0; i < count; i++) {
    		g.setColor(0x00226249);
    		g.drawLine(0, offsetY + labelHeight * i - 1, width, offsetY + labelHeight * i - 1);

    		g.setColor(0x0056977E);
    		g.drawLine(0, offsetY + labelHeight * i, width, offsetY + labelHeight * i);
    	}
    }

}
