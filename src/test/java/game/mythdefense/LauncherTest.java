/*
 * Starts the Launcher host as a fresh process would and runs it with host.play until the main menu
 * has drawn a frame that is not one flat colour. It then checks the order of screens, the closed
 * loading dialog, the analytics events and the advisor's textures. The lambda keeps its findings
 * in one-element arrays because it cannot assign locals.
 */
package game.mythdefense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.flurry.android.FlurryAgent;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import game.engine.SpritePool;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = Launcher.DISPLAY, shadows = {Launcher.Screen.class, Launcher.Clock.class})
public class LauncherTest {

    @Test
    public void startShowsTheLoadingScreenThenDrawsTheMenu() throws Exception {
        // As in a new process: the launch and the screen size are not reported yet.
        for (String sent : new String[] {"launchSent", "screenSent"}) {
            // A null receiver works only for static fields. Clearing both flags lets the events be
            // sent again even when an earlier test in this JVM already sent them.
            Field field = AnalyticsTracker.class.getDeclaredField(sent);
            field.setAccessible(true);
            field.setBoolean(null, false);
        }
        Launcher host = new Launcher();
        host.start();
        boolean[] loading = {false};
        int[] menuFrom = {-1};
        host.play(60, "", "", () -> {
            loading[0] |= GameController.state.getCurrentIndex() == 0;
            if (GameController.state.getCurrentIndex() == 1 && menuFrom[0] < 0)
                menuFrom[0] = host.surface.posts;
            // Requiring a post after the recorded one means the tested frame was drawn while the
            // menu was current.
            return menuFrom[0] >= 0 && host.surface.posts > menuFrom[0] && !blank(host.surface.posted);
        });

        assertTrue(loading[0]);
        assertEquals(1, GameController.state.getCurrentIndex());
        assertTrue(host.surface.posts > menuFrom[0] && !blank(host.surface.posted));
        // the start-up loader closed with the loading screen, which reported the start
        assertNull(GameController.loadingDialog);
        assertTrue(FlurryAgent.eventNames.contains("P:launch"));
        assertTrue(FlurryAgent.eventNames.contains("screen"));
        // the advisor, loaded before the first screen, keeps its own images
        for (int sprite : InformerScreen.instance.sprites)
            assertTrue(SpritePool.getTexture(sprite) > 0);
        host.close();
    }

    // True when every pixel equals the first, as in a frame cleared to one colour; the first pixel
    // that differs returns false at once.
    static boolean blank(Bitmap frame) {
        int[] pixels = new int[frame.getWidth() * frame.getHeight()];
        frame.getPixels(pixels, 0, frame.getWidth(), 0, 0, frame.getWidth(), frame.getHeight());
        for (int pixel : pixels)
            if (pixel != pixels[0])
                return false;
        return true;
    }
}
