/*
 * Declares a final ToggleOption subtype that adds no members.
 */
package unnamed;

public final class ConfirmDialog extends ToggleOption {}
