package unnamed;

/**
 * One name=value element of an HTTP header.
 */
public final class HeaderElement {
	/**
	 * Both fields start null.
	 */
	public String name;
	public String value;

	public HeaderElement() {
	}
}
