package unnamed;

/**
 * Help screen opened from the table menu: how the table is used, scrolled with up and down. The
 * back command returns to the screen that opened it.
 */
public final class AboutMenu extends CommandBar {
	private TextEditor helpText = new TextEditor();

	public AboutMenu() {
		this.fill = 4095846;
		this.setCaption(null, "帮助");
		this.setCommands(null, this.getBackCommand());
		this.setMargins(4, 4);
		this.helpText.hidden = false;
		// Set after setMargins, because setMargins recomputes originX, originY, areaWidth and
		// areaHeight; the editor fills the content area inside the 4-pixel margins.
		this.helpText.setBounds(this.originX, this.originY, this.areaWidth, this.areaHeight);
		this.helpText.setTextColor(0xDCFFBA);
		this.helpText.setTextAndWrap("[meta fontColor=\"16768512\" /]按键\n"
				+ "[meta fontColor=\"14483386\" /]0键：聊天\n*键：查看桌上玩家信息\n左软键：菜单\n右软键：举手(准备)\n\n"
				+ "[meta fontColor=\"16768512\" /]游戏\n"
				+ "[meta fontColor=\"14483386\" /]桌上玩家都举手后游戏开始。长时间不举手会被请离座位。"
				+ "桌主可以在玩家信息中踢人。\n\n"
				+ "[meta fontColor=\"16768512\" /]菜单\n"
				+ "[meta fontColor=\"14483386\" /]换桌：换到另一张桌子\n查看任务、我的成就：每日任务和成就\n"
				+ "游戏设置：音量、震动、自动进入游戏、快捷聊天语句\n返回：回到大厅\n退出：退出游戏", true);
		this.addChild(this.helpText);
	}
}
