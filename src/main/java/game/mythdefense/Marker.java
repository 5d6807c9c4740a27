/*
 * Declares an empty class with no fields, methods or state.
 */
package game.mythdefense;

public class Marker {}
