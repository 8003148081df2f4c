/*
 * ToggleOption subclass that adds only a public no-argument constructor.
 */
package unnamed;

public final class StubHolder extends ToggleOption {
 
 public StubHolder() {
 }
 
}
