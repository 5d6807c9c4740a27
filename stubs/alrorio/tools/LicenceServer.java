package alrorio.tools;

/**
 * Stand-in for the store's licence server, which cannot be reached here. It holds no licence for
 * any package, so every check is refused: the answer goes to the listener's not-licensed callback,
 * onRetry, with the store's not-licensed code.
 */
public class LicenceServer {
	private static final int NOT_LICENSED = 0x0231;

	public void check(ResultListener listener) {
		listener.onRetry(NOT_LICENSED);
	}
}
