package game.engine;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import app.input.InputEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import game.mythdefense.GameController;
import game.mythdefense.Localization;
import game.mythdefense.main;

@RunWith(RobolectricTestRunner.class)
public class LicenceCheckTest {
    private int screenUpdates = 0;

    /**
     * The whole start, as in a new process (no crash handler of an earlier activity, which would
     * end this one when the GL thread fails here), then a first screen with nothing to load so
     * that ScreenManager runs. The activity is never paused: main.onPause halts the JVM while the
     * crash guard is set.
     */
    private ScreenManager startGame() {
        Thread.setDefaultUncaughtExceptionHandler(null);
        Robolectric.buildActivity(main.class).setup();
        GameController.state.registerScreen((byte) 0, new SpriteLayer() {
            public boolean isLoaded() {
                return true;
            }

            public void onCreate() {
            }

            public void onTick(float deltaTime) {
                screenUpdates++;
            }

            public boolean onEvent(InputEvent event) {
                return false;
            }
        });
        GameController.state.changeScreen((byte) 0);
        return GameController.state;
    }

    @Test
    public void refusedCheckStopsTheScreensAndShowsNotLicensed() {
        ScreenManager state = startGame();
        // The check starts 400 to 1200 updates in; its answer closes the loading dialog.
        for (int i = 0; i < 1300 && GameController.loadingDialog != null; i++) state.update();

        // setActive(65): the screens are no longer updated and the watchdog is off.
        state.tick(200);
        assertEquals(0, screenUpdates);
        assertFalse(GameController.activity.isFinishing());

        shadowOf(getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(Localization.getString(326), shadowOf(dialog).getMessage());
    }

    @Test
    public void watchdogEndsTheGameWhenNoAnswerComes() {
        ScreenManager state = startGame();
        state.tick(100);
        assertFalse(GameController.activity.isFinishing());
        state.tick(21);
        shadowOf(getMainLooper()).idle();
        assertTrue(GameController.activity.isFinishing());
    }
}
