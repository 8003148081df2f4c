/*
 * A final ToggleOption subclass that adds no members of its own.
 */
package unnamed;

public final class EmptyAppScreen extends ToggleOption {
}
