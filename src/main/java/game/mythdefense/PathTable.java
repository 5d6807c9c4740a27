/*
 * Holds one shared static int table, left null until some code assigns it.
 */
package game.mythdefense;

public class PathTable {

	public static int[][] table = null;

}
