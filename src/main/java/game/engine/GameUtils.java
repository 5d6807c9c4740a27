package game.engine;

import app.input.FileHandles;
import game.mythdefense.GameController;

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

	// The delayed check that ScreenManager starts and watches.
	public static void prepare() {
	}

	public static boolean isReady() {
		return false;
	}

	public static void initialize() {
	}

	public static void setState(byte state) {
	}

	public static void report(String message) {
		FileHandles.logInfo(message);
	}

	public static String describe() {
		return "";
	}

	/**
	 * Ends the game when the watchdog runs out; the process is left running.
	 */
	public static void abort() {
		GameController.shutdown();
	}
}
