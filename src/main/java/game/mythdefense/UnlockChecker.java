/*
 * Decides which upgrade a progress event earns. checkUnlock scans the 25 upgrades tied to the
 * given register and tests each still-locked one against profile counters, the gem total, the
 * tower layout or the service. It unlocks the first one that qualifies. An unlock saves the
 * profile and may show an award, and totals are recalculated on every call.
 */
package game.mythdefense;

public class UnlockChecker {
  private static int[] tileCounts = new int[256]; // Scratch counters for the check of upgrade 7

  /**
   * Passes service 0, so upgrade 15 can never qualify through this overload.
   */
  public static int checkUnlock(int value, boolean show) {
    return checkUnlock(value, show, 0);
  }

  public static int checkUnlock(int register, boolean show, int service) {
    CipherContext profile = GameController.profile.getSelectedProfile();
    int slot = 0;
    boolean qualified = false;

    while (slot < 25) {
      qualified = false;

      // priceTable stores three ints per upgrade: index 0 is the requirement and index 2 the value
      // compared with register.
      if (UpgradeData.priceTable[slot * 3 + 2] != register || UpgradeData.unlocked[slot] != 0) {
        ++slot;
        continue;
      }

      int requirement = UpgradeData.priceTable[slot * 3 + 0];

      switch (slot) {
      case 0:
        qualified = profile.words[11] >= requirement;
        break;

      case 1:
      case 2:
      case 3:
        qualified = GemTray.instance.total >= requirement;
        break;

      case 4:
      case 5:
      case 6:
        qualified = profile.words[12] >= requirement;
        break;

      case 7:
        // Every one of the 25 types must be in use; types 21-23 always count as used
        for (int tile = 0; tile < 25; tile++) {
          tileCounts[tile] = 0;
        }

        for (int tile = 0; tile < TowerGrid.instance.type.length; tile++) {
          if (TowerGrid.instance.type[tile] != -1) {
            tileCounts[TowerGrid.instance.type[tile]]++;
          }
        }

        tileCounts[21] = 1;
        tileCounts[23] = 1;
        tileCounts[22] = 1;
        qualified = true;

        for (int tile = 0; tile < 25; tile++) {
          if (tileCounts[tile] <= 0) {
            qualified = false;
          }
        }
        break;

      case 8:
      case 9:
      case 10:
        qualified = profile.words[14] >= requirement;
        break;

      case 11:
      case 12:
      case 13:
      case 14: {
        // words[15] packs four 6-bit values, and three of them must reach the requirement, so
        // fields 5, 5, 5, 0 against a requirement of 4 qualify.
        int wave = profile.words[15];
        int count = 0;
        for (int i = 0; i < 4; i++) {
          int star = wave >> i * 6 & 0x3F;
          if (star >= requirement) {
            count++;
          }
        }
        qualified = count >= 3;
      }
        break;

      case 15:
        qualified = service == 1;
        break;

      case 16:
      case 17:
      case 18:
        qualified = profile.words[11] >= requirement;
        break;

      case 19:
      case 20:
      case 21:
      case 22:
        qualified = profile.words[13] >= requirement;
        break;

      case 23:
        qualified = profile.words[6] >= requirement;
        break;

      case 24:
        // Fixed threshold of 5; the table requirement is not read.
        qualified = profile.words[8] >= 5;
        break;
      }

      // Stops at the first qualifying upgrade, so one call unlocks at most one.
      if (qualified) {
        break;
      }

      ++slot;
    }

    if (!qualified) {
      slot = -1; // Nothing newly qualified
    }

    if (qualified) {
      UpgradeData.unlocked[slot] = 1; // Upgrade acquired
    }

    // slot remains a real index only after an unlock, so saving and the award happen only then.
    if (slot != -1) {
      GameController.profile.saveSelected();
      if (show) {
        InformerScreen.instance.showAward(slot);
      }
    }

    UpgradeData.recalcTotals();
    return slot;
  }

  /**
   * Fills format with the counter that checkUnlock tests for the same upgrade number, and other
   * types print 0; with words[11] at 12, "%d/50" for type 16 gives "12/50".
   */
  public static String formatProgress(String format, int type) {
    CipherContext data = GameController.profile.getSelectedProfile();
    int value = 0;

    switch (type) {
    case 16:
    case 17:
    case 18:
      value = data.words[11];
      break;

    case 19:
    case 20:
    case 21:
    case 22:
      value = data.words[13];
      break;

    case 1:
    case 2:
    case 3:
      value = GemTray.instance.total;
      break;

    case 4:
    case 5:
    case 6:
      value = data.words[12];
      break;
    }

    return String.format(format, value);
  }
}
