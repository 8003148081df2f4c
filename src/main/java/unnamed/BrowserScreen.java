package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Browser screen hosting a page view; it reports load progress through setStatus and opens a native
 * text box for page input.
 */
public final class BrowserScreen extends CommandBar implements EntrySink, CommandListener {

	public GameWrapper browser;
	private CacheStore requestQueue;
	private String statusText;
	private int status;

	private TextBox inputBox = null;
	private Command okCommand = null;
	private Command cancelCommand = null;

	// view menu
	private RichTextLabel menuItem = new RichTextLabel("菜单");//$NON-NLS-1$
	private RichTextLabel closeItem = new RichTextLabel("关闭");//$NON-NLS-1$
	private RichTextLabel backItem = new RichTextLabel("后退");//$NON-NLS-1$
	private RichTextLabel cancelItem = new RichTextLabel("取消");//$NON-NLS-1$

	// menu items
	private RichTextLabel refreshItem = new RichTextLabel("刷新(8键)");//$NON-NLS-1$
	private RichTextLabel backAltItem = new RichTextLabel("后退");//$NON-NLS-1$
	private RichTextLabel forwardItem = new RichTextLabel("前进");//$NON-NLS-1$
	private RichTextLabel closeAltItem = new RichTextLabel("关闭");//$NON-NLS-1$

	private boolean repaintRequested = false;
	private Widget[] menuItems = null;

	/**
	 * Constructor
	 */
	public BrowserScreen() {
		// layout
		setCaption(null, "浏览器");//$NON-NLS-1$
		fill = 0x00FFFFFF;
		showTitle = false;
		updateMenu();
	}

	public final void update() {
		super.update();

		// re-apply page style after the settings changed
		if (SettingsScreen.browserStyleChanged) {
			// The flag is cleared before applyStyle so the style is reapplied once per change, not
			// on every release.
			SettingsScreen.browserStyleChanged = false;
			applyStyle();
		}

		// setStatus and requestRepaint only mark this flag; the repaint request is made here, once per
		// release.
		if (repaintRequested) {
			repaintRequested = false;
			GameCanvas.getInstance().clearRepaintPending();
		}

	}

	public final void paintBody(Graphics g) {
		super.paintBody(g);

		GameWrapper p = browser;
		if (p != null) {
			// save clip
			int cx = g.getClipX();
			int cy = g.getClipY();
			int cw = g.getClipWidth();
			int ch = g.getClipHeight();
			// paint page
			g.clipRect((short) originX, (short) originY, (short) areaWidth, (short) areaHeight);
			p.paint(g);
			// restore clip
			g.setClip(cx, cy, cw, ch);

			if (statusText != null) {
				// paint status
				g.setColor(0xCACFD3);
				int h = g.getFont().getHeight() + 2;
				// The status strip sits just above the command bar, one font height plus 2 pixels
				// tall, with the text 1 pixel below its top edge.
				int y = height - getBarHeight() - h;
				g.fillRect(0, y, width, h);

				g.setColor(0x657282);
				g.drawString(statusText, (width / 2), y + 1, (Graphics.HCENTER | Graphics.TOP));
			}
		}
	}

	public final boolean handleKey(int key, int type) {

		if (super.handleKey(key, type)) {
			return true;
		}

		// The page view sees a key only when the command bar has not consumed it.
		if (browser != null && browser.handleKey(key)) {
			// consumed by page view
			return true;
		}

		return false;
	}

	public final void updateMenu() {
		// update top bar
		if (browser == null) {
			setCommands(menuItem, closeItem);
			return;
		}
		// the page is being opened
		if (status == 54 || status == 53)
			setCommands(menuItem, cancelItem);
		else if (browser.canGoBack())
			setCommands(menuItem, backItem);
		else
			setCommands(menuItem, closeItem);
	}

	public final void enterAll() {
		super.enterAll();
		if (browser != null && browser.suspend())
			browser.resume();

	}

	public final void exitAll() {
		super.exitAll();
		if (browser != null) {
			browser.flushCache();
		}
	}

	public void initBrowser() {
		if (requestQueue == null) {
			try {
				// The cache is created only once; if opening it or building the page view throws,
				// initBrowser returns and leaves browser null, so later calls try again.
				requestQueue = new CacheStore(3, 20);
				requestQueue.open();
				browser = new GameWrapper((short) originX, (short) originY, (short) areaWidth, (short) (areaHeight),
						this, GameApp.getInstance().getMidlet(), 2, 4, requestQueue);
			} catch (Exception e) {
				requestQueue = null;
				return;
			}
			browser.setInfo("MQH2009(Java)_beta1", "40.00.00", GameHall.platformName);

			// The style is applied only on first creation; update reapplies it when
			// browserStyleChanged has been set.
			applyStyle();
		} else if (browser != null) {
			if (browser.suspend()) {
				browser.resume();
			}
		}
	}

	public final void setSize(int width, int height) {
		super.setSize(width, height);
		if (browser != null) {
			browser.setBounds((short) originX, (short) originY, (short) areaWidth, (short) areaHeight);
		}
	}

	private void applyStyle() {
		if (browser == null)
			return;
		// set skin
		ColorSettings settings = new ColorSettings();
		settings.fontSize = (SettingsScreen.browserMediumFont ? 0 : 8);
		settings.loadImages = SettingsScreen.browserLoadImages;
		settings.highlightColor = (SettingsScreen.browserWhiteHighlight ? 0x00FFFFFF : 0x0093C0E5);
		browser.applySettings(settings);
	}

	public final void openExternal(String url) {
		// Any running load is stopped and the cache flushed before the new URL is opened; status 56
		// also clears the status text in setStatus.
		browser.finishLoading();
		browser.flushCache();

		status = 56;
		GameApp.openUrl(url, false);
	}

	public final void showTextInput(String prompt, String text, boolean passwd, int maxLen) {
		// limit max length first
		if (text.length() > maxLen)
			text = text.substring(0, maxLen);

		// create dialog
		inputBox = new TextBox(prompt, text, maxLen, passwd ? TextField.PASSWORD : TextField.ANY);
		okCommand = new Command("确定", Command.OK, 1);
		inputBox.addCommand(okCommand);
		cancelCommand = new Command("取消", Command.BACK, 1);
		inputBox.addCommand(cancelCommand);
		inputBox.setCommandListener(this);
		GameApp.getInstance().getDisplay().setCurrent(inputBox);
	}

	public final void openRequest(HttpMessage request) {
		// The cache is flushed and a collection is requested before the request is sent, to free
		// memory for the response.
		browser.flushCache();
		System.gc();
		browser.loadRequest(request);
	}

	public final void setStatus(int event) {
		// Every progress event asks for a repaint, which update then carries out.
		repaintRequested = true;

		status = event;
		if (event == 51) {
			// show
			statusText = "正在初始化,请稍候...";//$NON-NLS-1$
			setCommands(menuItem, closeItem);
		} else if (event == 53 && browser != null && !browser.isSuspended()) {
			statusText = "正在打开,请稍候...";//$NON-NLS-1$
		} else if (event == 54) {
			statusText = "正在打开,请稍候...";//$NON-NLS-1$
		} else if (event == 55) {
			statusText = "正在加载图片,请稍候...";//$NON-NLS-1$
		} else if (event == 56) {
			statusText = null;
		} else if (event == 60) {
			statusText = "打开网页失败";//$NON-NLS-1$
		}

		// update menu
		updateMenu();

		// The caption follows the current form's title whenever one is present.
		if (browser != null && browser.getPageInfo() != null && browser.getPageInfo().text != null) {
			setCaption(null, browser.getPageInfo().text);
		}
	}

	public final void requestRepaint() {
		repaintRequested = true;
	}

	private int indexOfItem(Widget widget) {
		// A null list counts as empty, so the result is -1 until the menu has been opened once.
		for (int i = 0, length = (menuItems != null) ? menuItems.length : 0; i < length; i++) {
			if (menuItems[i] == widget)
				return i;
		}
		return -1;
	}

	public final boolean handleEvent(Object sender, Widget key) {
		if (super.handleEvent(sender, key)) {
			return true;
		}
		if (sender == menuItem) {
			ChoiceList list = new ChoiceList(null, this);
			list.setOptions(new Widget[] { refreshItem, backAltItem, forwardItem, closeAltItem });
			// set enable status
			backAltItem.selectable = browser.canGoBack();
			forwardItem.selectable = browser.canGoForward();

			// Built once on first menu open; the indexes sent to Analytics are positions in this
			// two-item array, not in the shown list.
			if (menuItems == null) {
				menuItems = new Widget[] { refreshItem, closeAltItem };
			}

			// The list sits bottom-aligned just above the command bar.
			list.setPosition(0, getHeight() - getBarHeight() - list.getHeight());
			list.showFocused();
			return true;
		} else if (sender == backItem || sender == backAltItem) {
			// try navigating back
			browser.goBack();

		} else if (sender == forwardItem) {
			// try navigating forward
			browser.goForward();

		} else if (sender == closeItem || sender == closeAltItem) {
			if (sender == closeAltItem) {
				Analytics.count(106, indexOfItem(closeAltItem), -1);
			}
			// close last screen
			goBack();

		} else if (sender == refreshItem) {
			Analytics.count(106, indexOfItem(refreshItem), -1);
			browser.refreshPage();

		} else if (sender == cancelItem) {
			// cancel download
			browser.finishLoading();

		} else {
			return false;
		}
		return true;
	}

	public final void commandAction(Command c, Displayable d) {
		// okCommand and cancelCommand are set by showTextInput before the text box can call back, so they
		// are not null here.
		if (okCommand.equals(c)) {
			browser.engine.submitInput(inputBox.getString());
		} else if (cancelCommand.equals(c)) {
			browser.engine.submitInput("");
		}
		// Either way, control returns to the engine's displayable after the text is passed to the
		// page.
		GameApp.getInstance().getDisplay().setCurrent(AppManager.getEngine());
	}
}
