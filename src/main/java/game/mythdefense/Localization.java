/*
 * Maps the device language to an index, selects that language's string table, and serves lookups
 * from it; call setLanguage before getString, since the table starts null.
 */
package game.mythdefense;

import java.util.Locale;

public class Localization {
  private static final String LANG_CODES[] = { "eng", "spa", "fra", "ger", "rus", "jpn", "kor", "chn" };
  private static int languageIndex = 0;
  private static String[] strings = null;

  /**
   * Uses only the locale's language subtag: ru, uk and be share index 4, unknown codes give 0, and
   * 6 or 7 are never returned.
   */
  public static int detectLanguage() {
    String code = Locale.getDefault().getLanguage();
    int index = 0;

    if (code.equalsIgnoreCase("es")) {
      index = 1;
    } else if (code.equalsIgnoreCase("fr")) {
      index = 2;
    } else if (code.equalsIgnoreCase("de")) {
      index = 3;
    } else if (code.equalsIgnoreCase("ru") || code.equalsIgnoreCase("uk") || code.equalsIgnoreCase("be")) {
      index = 4;
    } else if (code.equalsIgnoreCase("ja")) {
      index = 5;
    }

    return index;
  }

  public static final String getLanguageCode() {
    return LANG_CODES[languageIndex];
  }

  public static final String getDefaultLanguageCode() {
    return LANG_CODES[0];
  }

  public static void setLanguage(int lang) {
    languageIndex = lang;

    if (languageIndex >= LANG_CODES.length) {
      languageIndex = 0;
    }

    // Switches on lang, not the clamped index, so lang 9 stores index 0 and still loads table 0
    // through default.
    switch (lang) {
    default:
    case 0:
      strings = GameStrings.texts;
      break;

    case 1:
      strings = LocalizedText2.texts;
      break;

    case 2:
      strings = LocalizedStrings.texts;
      break;

    case 3:
      strings = GameTexts.texts;
      break;

    case 4:
      strings = UiStrings.texts;
      break;

    case 5:
      strings = LocalizedText.entries;
      break;
    }
  }

  public static int getLanguageIndex() {
    return languageIndex;
  }

  public static String localize(String label) {
    switch (languageIndex) {
    default:
      return label;
    }
  }

  public static String getString(int index) {
    // Entry 0 is the fallback; index i reads entry i+1, so in a 10-entry table index 9 or -1
    // yields entry 0.
    return index >= 0 && index < strings.length - 1 ? strings[index + 1] : strings[0];
  }
}
