/*
 * Holds one save entry as public fields; difficulty starts at 2 and both text fields start empty.
 */
package game.mythdefense;

public class SaveSlot {
  public CipherContext profile = null;
  public String title        = "";
  public String description  = "";
  public int difficulty      = 2;
  public int score           = 0;
  public byte flagsA         = (byte) 0;
  public byte flagsB         = (byte) 0;
}
