package game.mythdefense;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import game.engine.EngineUtils;
import game.engine.RenderContext;
import game.engine.SpriteLayer;
import game.engine.Widget;

/**
 * The menu's jobs, started as the player starts them: taps on the surface reach the menu through
 * the input queue and the frames, dialogs are answered on the main looper.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = Launcher.DISPLAY)
public class MainMenuScreenTest {
    private Canvas canvas;
    private MainMenuScreen menu;
    private CipherContext profile;
    private Thread.UncaughtExceptionHandler hostHandler;

    /**
     * The game starts in its Software mode (saved settings, render mode 2), shows its loading screen,
     * then the menu with its notice and the name dialog. The activity is never paused: its crash
     * guard would end the JVM.
     */
    @Before
    public void startToTheMenu() {
        hostHandler = Thread.getDefaultUncaughtExceptionHandler();
        GameControllerTest.startInSoftwareMode();
        // What the render thread does once the device has a surface of the screen's size.
        canvas = new Canvas(Bitmap.createBitmap(RenderContext.screenWidth, RenderContext.screenHeight, Bitmap.Config.ARGB_8888));
        RenderContext.renderer.onSurfaceChanged(null, RenderContext.screenWidth, RenderContext.screenHeight);
        for (int i = 0; i < 50 && GameController.state.getCurrentIndex() != 1; i++)
            play(0.1f);
        menu = MainMenuScreen.instance;
        play(1);
        answer(null);
        play(1);
        answer("PLAYER");
        play(0.2f);
        profile = GameController.profile.getSelectedProfile();
    }

    @After
    public void stopThreads() {
        GameController.world.endGameLoop();
        GameController.waitForWorker();
        Thread.setDefaultUncaughtExceptionHandler(hostHandler);
    }

    /** Frames of 0.1 s, with the main looper's messages (the dialogs) run after each. */
    void play(float seconds) {
        for (float t = 0; t < seconds - 0.01f; t += 0.1f) {
            GameController.world.getRenderer().lastFrame = System.currentTimeMillis() - 100;
            RenderContext.renderer.drawFrame(null, canvas);
            shadowOf(getMainLooper()).idle();
        }
    }

    void touch(float x, float y) {
        long t = SystemClock.uptimeMillis();
        GameController.world.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        play(0.1f);
        GameController.world.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y, 0));
        play(0.1f);
    }

    void tap(int button) {
        tap(menu.buttons[button]);
    }

    /** A tap on the middle of a button; an advisor's panel is read and closed first. */
    void tap(Widget b) {
        while (InformerScreen.instance.isBusy()) {
            play(1.5f);
            touch(1, 1);
        }
        touch(b.getX() - b.getOriginX() + b.getWidth() / 2, b.getY() - b.getOriginY() + b.getHeight() / 2);
        play(0.4f);
    }

    /** Presses the Ok of the dialog on screen, after typing text when it asks for one. */
    void answer(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (text != null)
            ((EditText) dialog.findViewById(R.id.profilename_edit)).setText(text);
        press(text != null ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEUTRAL);
    }

    void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /** The profiles and settings as the next start reads them from the files. */
    static SaveManager reload() {
        GameController.profile = new SaveManager();
        GameController.profile.loadGame();
        GameController.profile.load(false);
        return GameController.profile;
    }

    @Test
    public void stageAndHardnessButtonsStartTheBattleWithThatStage() {
        // The tower table stays zero here (no signed asset); base towers need a parent of -1.
        for (int type = 0; type < DataTable.values.length / 39; type++)
            DataTable.values[type * 39 + 21] = -1;
        tap(0);
        tap(9);
        tap(9);
        tap(11);
        tap(12);
        play(1);

        assertEquals(2, GameController.state.getCurrentIndex());
        assertEquals(2, GameController.stage);
        assertEquals(2, profile.words[1]);
        assertEquals(WaveManager.costForLevel(2), WaveManager.instance.level.totalWaves);
    }

    @Test
    public void buyingAnUpgradeSpendsGpAndIsRefusedWhenGpIsShort() {
        // item 3, Grow Cash
        profile.words[2] = UpgradeData.upgradeCost(3, 0) + 100;
        tap(1);
        tap(14);
        tap(9);
        tap(9);
        tap(9);
        tap(17);
        assertEquals(100, profile.words[2]);
        assertEquals(1, UpgradeData.stats[3]);

        tap(17);
        assertEquals(100, profile.words[2]);
        assertEquals(1, UpgradeData.stats[3]);
    }

    @Test
    public void theFreeEditionShopSellsNothingItsSaveWouldWipe() {
        // item 1, Alliance with Dwarves: SaveManager.clearBadValues resets a free profile holding it
        profile.words[2] = 1000000;
        tap(1);
        tap(14);
        tap(9);
        tap(17);

        assertEquals(1000000, profile.words[2]);
        assertEquals(0, UpgradeData.stats[1]);
    }

    @Test
    public void creatingARuneUsesItsRecipesArtifactsAndGp() {
        // rune 0: artifacts 3, 1 and 1 (two digits each) and 1500 GP
        profile.words[2] = 2000;
        GemTray.instance.levelCounts[0] = GemTray.instance.levelCounts[1] = GemTray.instance.levelCounts[2] = 5;
        int runes = GemTray.instance.maxPerGem[0];
        tap(1);
        tap(15);
        tap(18);

        assertEquals(500, profile.words[2]);
        assertEquals(2, GemTray.instance.levelCounts[0]);
        assertEquals(4, GemTray.instance.levelCounts[1]);
        assertEquals(4, GemTray.instance.levelCounts[2]);
        assertEquals(runes + 1, GemTray.instance.maxPerGem[0]);
    }

    @Test
    public void playerNameIsStoredAsTheNicknameRuleLeavesItAndAnEmptyAnswerKeepsIt() {
        assertEquals("PLAYER", GameController.profile.getProfile(0).name);
        tap(7);
        // 12 characters at most, then no '^'
        answer("Ann^a von Berg");
        play(0.2f);
        assertEquals("Anna von Be", GameController.profile.getProfile(0).name);
        assertEquals("Anna von Be", GameController.profile.getProfile(1).name);

        tap(7);
        answer("");
        play(0.2f);
        assertEquals("Anna von Be", GameController.profile.getProfile(0).name);
        assertEquals("Anna von Be", reload().getProfile(0).name);
        assertEquals("Anna von Be", GameController.profile.getProfile(1).name);
    }

    /** The player's name dialog, opened from the menu, asks in the language chosen. */
    String namePrompt() {
        tap(13);
        tap(7);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String prompt = ((TextView) dialog.findViewById(R.id.profilename_view)).getText().toString();
        answer("");
        tap(3);
        return prompt;
    }

    @Test
    public void russianAndJapaneseShowTheirOwnTexts() {
        tap(3);
        // English, then Spanish, French, German, Russian
        for (int i = 0; i < 4; i++)
            tap(24);
        assertEquals(UiStrings.texts[20], namePrompt());
        tap(24);
        assertEquals(LocalizedText.entries[20], namePrompt());
    }

    @Test
    public void theCasualProfileChosenInTheSettingsIsSaved() {
        int chosen = 1 - GameController.profile.getState().profileSlot;
        tap(3);
        tap(25);
        press(DialogInterface.BUTTON_POSITIVE);
        play(0.2f);
        assertEquals(chosen, GameController.profile.getState().profileSlot);
        assertEquals(chosen, reload().getState().profileSlot);
    }

    @Test
    public void theDrawingModeSwitchSavesTheModeAndClosesTheGame() {
        tap(3);
        tap(22);
        assertEquals(1, reload().getState().renderMode);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Localization.getString(11), shadowOf(dialog).getMessage());
        press(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(GameController.activity.isFinishing());
    }

    @Test
    public void exitSavesTheProfileAndClosesTheActivity() {
        profile.words[2] = 4321;
        tap(5);
        assertTrue(GameController.activity.isFinishing());
        assertEquals(4321, reload().getSelectedProfile().words[2]);
    }

    @Test
    public void helpPagesLeadBackToTheMenuAndLeaveTheAdvisorsTips() {
        tap(2);
        play(1);
        SpriteLayer help = GameController.state.getScreen((byte) 3);
        assertEquals(3, GameController.state.getCurrentIndex());
        tap(help.buttons[2]);
        tap(help.buttons[0]);
        play(1);

        assertEquals(1, GameController.state.getCurrentIndex());
        // the battle's first tip is still to come
        byte[] tips = EngineUtils.readFile("infht.dat");
        assertTrue(tips == null || tips[0] == 0);
    }
}
