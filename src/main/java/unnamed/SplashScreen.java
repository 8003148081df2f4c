/*
 * Shows a centred logo from local.pak and runs startup work on fixed update frames: stored
 * settings and data at frame 5, then accounts, the hall and the start-info request at frame 8.
 * After 12 frames it starts a clock and opens the login screen once more than 2000 ms pass.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class SplashScreen extends CommandBar {
	private long startTime;
	private int frameCount;

	public SplashScreen() {
		this.setBarHeight(-1, -1);
		// 设置背景颜色
		this.fill = 361556;

		// 加载启动图片资源ID 10
		int[] resourceIds = { 10 };
		Image[] images = DataReader.loadImages(resourceIds, "/local.pak");
		TileSprite[] sprites = null;
		if (images != null) {
			sprites = new TileSprite[images.length];

			// 将加载的图片转换为TileSprite对象
			for (int i = 0; i < images.length; ++i) {
				sprites[i] = new TileSprite();
				sprites[i].setImage(images[i], 1);
			}
		}

		// 添加Logo图片，居中显示
		TileSprite logo;
		(logo = sprites[0]).setPosition((this.width - logo.getWidth()) / 2, (this.height - logo.getHeight()) / 2);
		// Centring uses (bar size - logo size) / 2, e.g. a 240-pixel-wide bar and a 100-pixel logo
		// give x = 70.
		this.addChild(logo);
	}

	public final void update() {
		super.update();
		if (this.frameCount < 12) {
			++this.frameCount;

			// 初始化游戏数据和配置
			if (this.frameCount == 5) {
				SettingsScreen.loadSettings();
				SettingsScreen.loadPhrases();
				RoomProtocol.loadDeviceId();
				RoomProtocol.loadActionState();
				RoomProtocol.loadHallVisitUrl();
				RoomProtocol.loadStartInfo();
				ServerConnection.loadServerList();
				return;
			}

			// 加载账户信息并连接服务器
			if (this.frameCount == 8) {
				LoginScreen.loadAccounts();
				GameApp.getApp().createHall();
				RoomProtocol.sendStartInfoRequest();
			}
		} else {
			// 等待2秒后进入登录屏幕
			if (this.startTime == 0L) {
				// startTime 0 means unset, so timing begins on the first update after frame 12.
				this.startTime = System.currentTimeMillis();
			} else if (System.currentTimeMillis() - this.startTime > 2000L) {
				LoginScreen.autoLoginFrames = 0;
				GameApp.setCurrent(new LoginScreen());
			}
		}

	}
}
