/*
 * Plain data node holding a resource entry's display text, icons and a failure flag, with no
 * behaviour of its own.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class ResourceItem extends TreeNode {

	public int requestId;
	public int level;
	public int extent;
	
	/// 显示在列表中的名称
	public String alt;

	/// 图标
	public Image icon;	
	/// 当前选中的图标
	public Image selectedIcon;	
	
	/// 描述
	public String src;

	/// 是否可用
	public boolean failed = false;
}
