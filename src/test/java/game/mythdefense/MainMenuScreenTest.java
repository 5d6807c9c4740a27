package game.mythdefense;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import game.engine.RenderContext;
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
     * The game starts in its Software mode (saved settings, level 2), shows its loading screen,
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

    /** A tap on the middle of a menu button; an advisor's panel is read and closed first. */
    void tap(int button) {
        while (InformerScreen.instance.isBusy()) {
            play(1.5f);
            touch(1, 1);
        }
        Widget b = menu.buttons[button];
        touch(b.getX() - b.getOriginX() + b.getWidth() / 2, b.getY() - b.getOriginY() + b.getHeight() / 2);
        play(0.4f);
    }

    /** Presses the Ok of the dialog on screen, after typing text when it asks for one. */
    void answer(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (text != null)
            ((EditText) dialog.findViewById(R.id.profilename_edit)).setText(text);
        dialog.getButton(text != null ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(getMainLooper()).idle();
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
    public void playerNameDialogStoresTheFilteredName() throws Exception {
        assertEquals("PLAYER", GameController.profile.getProfile(0).name);
        // the worker has sent the first name on (no server answers here)
        for (int i = 0; i < 100 && GameController.worker.getStage() != 4; i++)
            Thread.sleep(20);
        tap(7);
        answer("ab-0c de");
        play(0.2f);

        assertEquals("ABCDE", GameController.profile.getProfile(0).name);
        assertEquals("ABCDE", GameController.profile.getProfile(1).name);
    }
}
