package unnamed;

/**
 * 通用条目
 */
public final class PlainItem extends TreeNode {
}
