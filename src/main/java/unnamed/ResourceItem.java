package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Plain data holder for a list row; all fields are public and set by callers.
 */
public final class ResourceItem extends TreeNode {

	public int rowIndex;
	public int level;
	public int extent;
	
	/// 显示在列表中的名称
	public String title;

	/// 图标
	public Image icon;	
	/// 当前选中的图标
	public Image selectedIcon;	
	
	/// 描述
	public String description;

	/// 是否可用
	public boolean enabled = false;
}
