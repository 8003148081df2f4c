/*
 * Declares a final ToggleOption subtype that adds nothing to its parent.
 */
package unnamed;

public final class DefaultLoader extends ToggleOption {}
