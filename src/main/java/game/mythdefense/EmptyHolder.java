/*
 * An empty public class with no fields, constructors or methods.
 */
package game.mythdefense;

public class EmptyHolder
{
}
