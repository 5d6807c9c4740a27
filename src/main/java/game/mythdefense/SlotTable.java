/*
 * Shared static two-dimensional int table, null until assigned.
 */
package game.mythdefense;

public class SlotTable {
	public static int[][] table = null;	

}
