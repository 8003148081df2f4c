/*
 * A ToggleOption subtype with no fields or methods of its own.
 */
package unnamed;

public final class ListWidget extends ToggleOption {
}
