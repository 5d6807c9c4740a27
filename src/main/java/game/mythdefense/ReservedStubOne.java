/*
 * Declares an empty public class with no fields or methods.
 */
package game.mythdefense;

public class ReservedStubOne {
}
