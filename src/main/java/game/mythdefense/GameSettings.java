/*
 * Static, globally shared settings: state, audio toggles, a fade rate and fixed threshold values.
 */
package game.mythdefense;

public class GameSettings
{
  public static int state = 0;

  public static boolean musicOn = true;

  public static boolean soundOn = true;

  public static float fadeRate = 0.04F;

  public static final int[] thresholds = { 0, 10, 17, 21, 22, 23 };
}
