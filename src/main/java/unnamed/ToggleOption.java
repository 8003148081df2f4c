/*
 * Named node carrying only a checked flag, false until set.
 */
package unnamed;

public class ToggleOption extends NamedNode {

	public boolean checked = false;
}
