package game.engine;

import alrorio.tools.LicenceServer;
import game.mythdefense.GameController;
import game.mythdefense.ReplyHandler1;

public class GameUtils {

	/**
	 * Writes value in decimal into buffer and returns the number of chars written.
	 */
	public static int toChars(int value, char[] buffer) {
		String digits = Integer.toString(value);
		digits.getChars(0, digits.length(), buffer, 0);
		return digits.length();
	}

	public static int getPerformanceLevel() {
		return 0;
	}

	// The delayed licence check that ScreenManager starts and watches.
	public static void prepare() {
	}

	/** No answer is kept between checks, so each start asks the server again. */
	public static boolean isReady() {
		return false;
	}

	/** The server's answer goes to a ReplyHandler1, whose callbacks stop or free the screens. */
	public static void initialize() {
		new LicenceServer().check(new ReplyHandler1());
	}

	public static void setState(byte state) {
	}

	public static void report(String message) {
		EngineUtils.logError(message);
	}

	public static String describe() {
		return EngineUtils.getDebugInfo();
	}

	/**
	 * Ends the game when the watchdog runs out; the process is left running.
	 */
	public static void abort() {
		GameController.shutdown();
	}
}
