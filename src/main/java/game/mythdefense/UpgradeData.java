/*
 * Holds fixed upgrade tables and binds the selected profile's byte buffers as unlocked and stats;
 * loadFromSave must run before recalcTotals or hasUpgrades, which read those arrays. recalcTotals
 * writes a health total back to the profile and derives bonusLimit and bonusCap, while upgradeCost
 * prices a level from a five-int record.
 */
package game.mythdefense;

public class UpgradeData
{
  /**
   * Read in three-int records; recalcTotals reads only the middle value of each of the first 25.
   */
  public static final int[] priceTable = { 
    1, 1, 0, 5, 1, 0, 10, 2, 0, 25, 
    3, 0, 10000, 1, 1, 100000, 3, 1, 1000000, 5, 
    1, 1, 2, 0, 5, 1, 0, 10, 1, 0, 
    30, 2, 0, 5, 1, 0, 10, 2, 0, 20, 
    3, 0, 30, 5, 0, 1, 1, 0, 50, 1, 
    0, 200, 2, 0, 500, 3, 0, 500, 1, 1, 
    5000, 1, 1, 20000, 2, 1, 50000, 3, 1, 1, 
    2, 0, 1, 3, 0 };

  /**
   * Five ints per entry, 23 entries, the same count as nameOf's cases 0–22; offset 0 caps the
   * level and offset 2 is the base cost used by upgradeCost.
   */
  public static final int[] upgradeTable = { 
    1, 0, 10000, 0, 1, 1, 0, 15000, 1, 1, 
    1, 0, 35000, 2, 1, 20, 10, 6000, 3, 1, 
    10, 1, 7000, 3, 1, 14, 20, 8000, 3, 1, 
    14, 20, 9000, 3, 1, 12, 25, 11000, 3, 1, 
    14, 20, 12000, 3, 1, 14, 20, 14000, 3, 1, 
    14, 20, 18000, 3, 1, 5, 10, 8000, 3, 1, 
    10, 1, 4000, 3, 1, 3, 100, 30000, 3, 1, 
    10, 1, 5000, 3, 1, 1, 0, 25000, 4, 1, 
    1, 0, 25000, 4, 1, 1, 0, 100000, 4, 1, 
    3, 1, 20000, 3, 1, 1, 0, 50000, 3, 1, 
    1, 500, 1000000, 3, 1, 5, 5, 20000, 3, 1, 
    1, 0, 25000, 4, 1 };

  public static byte[] unlocked = null;

  public static byte[] stats = null;

  public static int bonusLimit = 20;
  public static int bonusCap = 40;

  /**
   * The fields get the profile's own arrays, so writes through them change the profile.
   */
  public static void loadFromSave() {
    stats = GameController.profile.getSelectedProfile().keyBuffer;
    unlocked = GameController.profile.getSelectedProfile().dataBuffer;
  }

  public static void recalcTotals() {
    int health = 0;
    for (int i = 0; i < 25; i++)
      if (unlocked[i] != 0)
        health += priceTable[(i * 3 + 1)];
    GameController.profile.getSelectedProfile().words[4] = health;

    // Example: stats[4] = 3 and stats[3] = 2 give bonusLimit 23 and bonusCap 60.
    bonusLimit = 20 + stats[4];
    bonusCap = 40 + stats[3] * 10;
  }

  public static int upgradeCost(int index, int level)
  {
    // Levels above the cap are priced at the cap. Example: index 3 has cap 20 and base 6000; level
    // 2 gives 6000 × (1 + 2^1.21) / 2 ≈ 9940, floored to a multiple of 100 as 9900.
    level = level <= upgradeTable[(index * 5 + 0)] ? level : upgradeTable[(index * 5 + 0)];

    return ((int)(upgradeTable[(index * 5 + 2)] * (1.0D + Math.pow(level, 1.21D)) / 2.0D) / 100 * 100);
  }

  public static String nameOf(int index)
  {
    switch (index)
    {
    case 0:
      return "ElfAliance";
    case 1:
      return "DwarfAliance";
    case 2:
      return "Sphere";
    case 3:
      return "Cash";
    case 4:
      return "Health";
    case 5:
      return "Arrows";
    case 6:
      return "Catapult";
    case 7:
      return "Fire";
    case 8:
      return "Magic";
    case 9:
      return "Rocket";
    case 10:
      return "Electric";
    case 11:
      return "Slow";
    case 12:
      return "Traps";
    case 13:
      return "Mines";
    case 14:
      return "Fireball";
    case 15:
      return "ShockRune";
    case 16:
      return "FreezeRune";
    case 17:
      return "KingRune";
    case 18:
      return "Critstrike";
    case 19:
      return "FireballFly";
    case 20:
      return "GPRate";
    case 21:
      return "SellMargin";
    case 22:
      return "FortuneRune";
    }
    return "Unknown";
  }

  public static boolean hasUpgrades() {
    boolean result = false;
    for (int i = 0; i < stats.length; i++)
      if (stats[i] > 0) { result = true; break; }
    return result;
  }
}
