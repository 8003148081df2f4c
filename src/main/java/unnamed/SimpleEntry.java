package unnamed;

/**
 * 通用条目
 */
public final class SimpleEntry extends TreeNode {
}
