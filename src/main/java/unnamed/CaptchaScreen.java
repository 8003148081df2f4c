/*
 * Builds a captcha entry screen. An image sprite fills the body below the title, and an optional
 * hint, a tip label, a tile sprite and a bordered input are stacked under it, with two side
 * commands and a centre send command. Send, or the fire key, validates the input, puts up a
 * LoadingScreen, sets LoginScreen waiting and sends the code with action 0. Swap does the same
 * with action 1, which re-runs the login. Back sets the owning LoginScreen's captchaTries to 6,
 * and update re-runs the login on a counter.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextField;

public final class CaptchaScreen extends CommandBar
{

	private RichTextLabel sendButton = new RichTextLabel("\u53d1\u9001");
	private RichTextLabel swapButton = new RichTextLabel("\u6362\u56fe");
	private RichTextLabel backButton = new RichTextLabel("\u8fd4\u56de");
	private MultiTapTextField captchaInput = null;
	private short inputLength;
	private ImageSprite display;
	/**
	 * Sent as the tag 1 field of each action 0 request; it is public and static, so any code may
	 * change it.
	 */
	public static byte protocolTag[] = new byte[1];
	/**
	 * Static, so calls to update on any instance add to one shared count.
	 */
	private static int refreshCounter = 0;

	public CaptchaScreen(Widget titleWidget, TileSprite tileSprite, String hintText, short maxLength, short inputLen, ImageSprite display)
	{
		CaptchaScreen screen = this;
		screen.setTitleItem(titleWidget);
		screen.setMargins(12, 12);
		screen.display = display;
		// The sprite takes the full width and the height left after the title and the command bar.
		screen.display.setSize(screen.width, (screen.height - titleWidget.getHeight()) - screen.getBarHeight());
		screen.display.setPosition(0, titleWidget.getHeight());
		screen.addChild(screen.display);
		screen.setCommands(swapButton, backButton);
		screen.setCenterCommand(sendButton);
		inputLength = inputLen;
		screen.captchaInput = new MultiTapTextField("", TextField.ANY, inputLength);
		screen.captchaInput.inputMode = TextField.ANY;
		RichTextLabel tip = new RichTextLabel();
		tip.setText("\u8bf7\u8f93\u5165\u56fe\u7247\u4e2d\u7684\u9a8c\u8bc1\u7801:", screen.areaWidth, false);
		tip.setAlignment(4);
		tip.selectable = false;
		tip.textColor = 0x90ffc9;
		// Layout runs downward with 2-pixel gaps: with a 20-pixel hint the tip starts at originY +
		// 22, the tile sits 2 below the tip, and the input 2 below the tile.
		int contentStartY = screen.originY;
		if (hintText != null && hintText.length() > 0)
		{
			RichTextLabel hintLabel = new RichTextLabel();
			hintLabel.setText(hintText, screen.width, false);
			hintLabel.setAlignment(4);
			hintLabel.setPosition(screen.originX, screen.originY);
			hintLabel.selectable = false;
			hintLabel.textColor = 0;
			screen.addChild(hintLabel);
			contentStartY += hintLabel.getHeight() + 2;
		}
		tip.setPosition(screen.originX, contentStartY);
		tileSprite.setPosition(screen.originX, contentStartY + tip.getHeight() + 2);
		tileSprite.selectable = false;
		int inputTop = (contentStartY + tip.getHeight() + 2 + tileSprite.getHeight()) + 2;
		screen.captchaInput.setPosition(screen.originX, inputTop);
		screen.captchaInput.drawBorder = true;
		screen.captchaInput.backgroundColor = 0xeeeeee;
		screen.captchaInput.setSize(tileSprite.getWidth(), screen.captchaInput.getHeight());
		screen.addChild(tip);
		screen.addChild(tileSprite);
		screen.addChild(screen.captchaInput);
		screen.setFocusItem(tip);
	}

	public final void update()
	{
		super.update();
		// every 300 calls the login request is sent again
		if (refreshCounter < 300)
		{
			refreshCounter++;
			return;
		}
		LoginScreen.login(GameApp.config.accountId, GameApp.config.payload, ((short) (0)));
		refreshCounter = 0;
	}

	public final boolean handleEvent(Object event, Widget sender)
	{
		if (super.handleEvent(event, sender))
		{
			return true;
		}
		// Invalid input only gets a popup; valid input replaces this screen with a loading screen
		// whose listener is the previous screen.
		if (event == sendButton)
		{
			String captcha = captchaInput.text;
			if (validateCode(captcha))
			{
				return true;
			}
			LoadingScreen menu = new LoadingScreen(titleItem, "", "\u6b63\u5728\u53d1\u9001\u9a8c\u8bc1\u7801", LoginScreen.cancelCommand, display);
			menu.setListener(getPreviousScreen());
			menu.attach(getPreviousScreen());
			menu.attach(getPreviousScreen());
			GameApp.setCurrent(menu);
			LoginScreen.setWaiting(true);
			sendPacket(((short) (0)), captcha);
			return true;
		}
		if (event == swapButton)
		{
			LoadingScreen menu = new LoadingScreen(titleItem, "", "\u6b63\u5728\u6362\u56fe", LoginScreen.cancelCommand, display);
			menu.setListener(getPreviousScreen());
			menu.attach(getPreviousScreen());
			GameApp.setCurrent(menu);
			LoginScreen.setWaiting(true);
			sendPacket(((short) (1)), null);
			return true;
		}
		if (event == backButton)
		{
			LoginScreen parent = GameApp.findLoginScreen(this);
			if (parent != null)
			{
				parent.captchaTries = 6;
			}
			goBack();
			return true;
		}
		return false;
	}

	/**
	 * Action 0 writes the action id, protocolTag and the code's default-charset bytes at tags 0, 1
	 * and 2, then sends them under an account header as request type 2. Action 1 calls login and
	 * returns without sending anything. A write exception is printed and the partly written body
	 * is still sent.
	 */
	public static void sendPacket(short actionId, String data)
	{
		ItemListData header = UiHelper.createRequest(GameApp.config.accountId);
		DataWriter writer = new DataWriter();
		try
		{
			switch (actionId)
			{
				case 0:
					writer.writeShort(actionId, 0);
					writer.writeBytes(protocolTag, 1);
					writer.writeBytes(data.getBytes(), 2);
					break;

				case 1:
					LoginScreen.login(GameApp.config.accountId, GameApp.config.payload, GameState.loginMode);
					return;
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		byte request[] = UiHelper.addRequest(((short) (2)), header, writer);
		GameApp.getApp().sendRequest(request);
	}

	public final boolean handleKey(int key, int code)
	{
		// The input is validated and sent only with no overlay open, a FIRE game code, a key other
		// than 5 and non-empty text; otherwise the superclass handles the key.
		if (getOverlayCount() == 0 && code == Canvas.FIRE && key != Canvas.KEY_NUM5)
		{
			String captcha = captchaInput.text;
			if (captcha != null && captcha.length() > 0)
			{
				if (validateCode(captcha))
				{
					return true;
				}
				else
				{
					handleEvent(sendButton, this);
					return true;
				}
			}
		}
		return super.handleKey(key, code);
	}

	/**
	 * Returns true once it has shown an error popup: null gives reason 1, "  " gives reason 2, and
	 * text with any non-space character returns false.
	 */
	private boolean validateCode(String code)
	{
		// 1: no code, 2: only whitespace
		int reason = code == null ? 1 : code.trim().length() <= 0 ? 2 : 0;
		if (reason != 0)
		{
			if (reason == 1)
			{
				PopupDialog.showConfirm("\u60a8\u8f93\u5165\u7684\u9a8c\u8bc1\u7801\u957f\u5ea6\u4e0d\u7b26\uff0c\u8bf7\u91cd\u65b0\u8f93\u5165!");
				return true;
			}
			if (reason == 2)
			{
				PopupDialog.showConfirm("\u60a8\u8f93\u5165\u7684\u9a8c\u8bc1\u7801\u6709\u8bef\uff0c\u8bf7\u91cd\u65b0\u8f93\u5165!");
				return true;
			}
		}
		return false;
	}
}
