package unnamed;

/**
 * An anchor or do element; its children are the label text and the task (go, prev, refresh).
 */
public final class TaskNode extends TreeNode {
}
