package game.mythdefense;

/**
 * Map type chosen for the next battle; the help screen sets it to -1.
 */
public class MapSelection {
	public static int pendingMapType;
}
