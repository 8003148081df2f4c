/*
 * A TreeNode that carries a text string and a checked flag, unchecked at first.
 */
package unnamed;

public final class TextItem extends TreeNode {
    public String text;
    public boolean checked;

    public TextItem() {
        this.checked = false;
    }
}
