/*
 * Plain holder of public fields: two strings, an index array with a count, and a name.
 */
package game.mythdefense;

public class LevelData
{
    public String path;
    
    public String label;
    
    public int[] indices;
    
    public int count;

    public String name;
}
