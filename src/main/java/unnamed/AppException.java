package unnamed;

/**
 * A runtime exception that indicates a problem in the application.
 */
public final class AppException extends RuntimeException {

	/**
	 * Constructs a new application exception with the specified detail message.
	 *
	 * @param message Detail message for the exception.
	 */
	public AppException(String message) {
		// Being a RuntimeException, callers need not declare or catch it.
		super(message);
	}

}
