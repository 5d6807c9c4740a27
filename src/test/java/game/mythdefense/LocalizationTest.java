/*
 * Checks how Localization chooses its string table, first from the language index a saved profile
 * carries, then from the default Locale. Both tests change static state (the default Locale and
 * the current language), and tearDown puts both back.
 */
package game.mythdefense;

import static org.junit.Assert.assertEquals;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import game.engine.ElementTree;
import game.engine.EngineUtils;

@RunWith(RobolectricTestRunner.class)
public class LocalizationTest {
    /**
     * Read when each test instance is built, before the test changes it.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void tearDown() {
        Locale.setDefault(locale);
        Localization.setLanguage(0);
    }

    @Test
    public void theLanguageSavedWithAProfileGivesItsTable() {
        GameController.activity = Robolectric.buildActivity(main.class).get();
        GameController.viewport = new ElementTree();
        GameController.profile = new SaveManager();
        GameController.profile.getState().language = 3;
        GameController.profile.saveCurrent();

        GameController.profile = new SaveManager();
        GameController.profile.loadGame();
        EngineUtils.onProfileLoaded();

        assertEquals("ger", Localization.getLanguageCode());
        // getString(n) returns entry n + 1 of the table, so entry 0 serves as the fallback; asking
        // for 4 gives GameTexts entry 5.
        assertEquals(GameTexts.texts[5], Localization.getString(4));
        // Past the table's end the fallback entry is given.
        assertEquals(GameTexts.texts[0], Localization.getString(GameTexts.texts.length - 1));
    }

    @Test
    public void theDeviceLanguagePicksTheTable() {
        String[] tags = {"es", "fr", "uk", "ja", "ko"};
        // Parallel to tags: "ko" maps to index 0, which uses the same table as the fallback
        // checked at the end.
        int[] index = {1, 2, 4, 5, 0};
        String[][] table = {LocalizedText2.texts, LocalizedStrings.texts, UiStrings.texts, LocalizedText.entries, GameStrings.texts};
        for (int i = 0; i < tags.length; i++) {
            Locale.setDefault(new Locale(tags[i]));
            assertEquals(index[i], Localization.detectLanguage());
            Localization.setLanguage(index[i]);
            assertEquals(table[i][2], Localization.getString(1));
        }
        Localization.setLanguage(4);
        assertEquals("rus", Localization.getLanguageCode());
        // An index past the codes falls back to English.
        Localization.setLanguage(9);
        assertEquals("eng", Localization.getLanguageCode());
        assertEquals(GameStrings.texts[2], Localization.getString(1));
    }
}
