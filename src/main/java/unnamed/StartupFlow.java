package unnamed;

/**
 * The step that follows an applied start-info sync: with the hall url and device id now known, the
 * usage report kept from the last run goes out.
 */
public final class StartupFlow {

	public static void proceed() {
		Analytics.flush();
	}
}
