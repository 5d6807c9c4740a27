package game.mythdefense;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Starts the game where Android starts it, the activity main, with Robolectric as the host, and
 * does what a device does and Robolectric does not: a surface with a Canvas for the game's
 * SurfaceView, surfaceCreated and surfaceChanged, window focus, a clock that runs, the player's
 * taps, and the player's eyes and fingers on the dialogs: each dialog that opens is printed, and
 * answers type into its text field and press its buttons. The frames the game posts are written
 * as PNG files.
 *
 * mvn -B test -Dtest=Launcher [-Dseconds=10] [-Dtaps="240,160@3;100,50@5"] [-Danswers="Ok@3;ALICE/Ok@4"] [-Dframes=DIR]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = Launcher.DISPLAY, shadows = {Launcher.Screen.class, Launcher.Clock.class})
public class Launcher {
    static final String DISPLAY = "w480dp-h320dp-land-mdpi";
    /** Real milliseconds between two looks of the host: clock, looper, taps and frames. */
    static final int STEP = 100;

    ActivityController<main> controller;
    Surface surface;
    int saved = 0;
    /** How many of the dialogs shown so far have been printed. */
    int printed = 0;

    @Test
    public void run() throws Exception {
        start();
        play(Float.parseFloat(System.getProperty("seconds", "10")), System.getProperty("taps", ""), System.getProperty("answers", ""), () -> false);
        System.out.println(saved + " frames in " + frames());
        close();
    }

    /**
     * The device's storage holds the crash guard's mark of a start that did not get past its
     * loading screen (as an OpenGL start, which cannot run here, leaves it), so the game saves
     * and runs its Software render mode. Then the activity starts, its window is laid out and
     * focused, and its SurfaceView gets a surface the size of the view.
     */
    void start() throws Exception {
        try (OutputStream out = RuntimeEnvironment.getApplication().openFileOutput("_startrep", 0)) {
            out.write(1);
        }
        controller = Robolectric.buildActivity(main.class).setup();
        SurfaceView view = (SurfaceView) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        surface = (Surface) view.getHolder();
        surface.bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        surface.bitmap.eraseColor(Color.BLACK);
        for (SurfaceHolder.Callback callback : surface.getCallbacks())
            callback.surfaceCreated(surface);
        surface.emitSurfaceChanged(PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
        controller.windowFocusChanged(true);
    }

    /**
     * Lets the game run for seconds, or until done holds: each step sleeps STEP of real time, then
     * moves the clock on as much and runs what is due on the main looper. taps are "x,y@t"
     * separated by ';': a finger down at x,y t seconds after the start and up a step later.
     * answers are "text/label@t" or "label@t" separated by ';': t seconds after the start, text
     * is typed into the text field of the dialog that shows, in place of what it holds, and its
     * button with that label is pressed. Each dialog that opens is printed. The last frame posted
     * in a step is written.
     */
    void play(float seconds, String taps, String answers, BooleanSupplier done) throws Exception {
        String[] tap = taps.isEmpty() ? new String[0] : taps.split(";");
        String[] answer = answers.isEmpty() ? new String[0] : answers.split(";");
        File dir = frames();
        dir.mkdirs();
        for (File old : dir.listFiles((d, name) -> name.startsWith("frame-")))
            old.delete();
        Bitmap last = null;
        for (int ms = 0; ms < seconds * 1000 && !done.getAsBoolean(); ms += STEP) {
            Thread.sleep(STEP);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP));
            for (String t : tap) {
                String[] xyt = t.trim().split("[,@]");
                int down = step(xyt[2]);
                if (ms == down || ms == down + STEP)
                    touch(ms == down ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, Float.parseFloat(xyt[0]), Float.parseFloat(xyt[1]));
            }
            printDialogs(ms);
            for (String a : answer) {
                int at = a.lastIndexOf('@');
                if (step(a.substring(at + 1)) == ms)
                    answer(a.substring(0, at), ms);
            }
            Bitmap frame = surface.posted;
            if (frame != null && frame != last) {
                try (OutputStream out = new FileOutputStream(new File(dir, String.format("frame-%03d.png", saved++)))) {
                    frame.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                last = frame;
            }
        }
    }

    /** Prints each dialog that has opened since the last look, as the player sees it. */
    void printDialogs(int ms) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (; printed < shown.size(); printed++) {
            if (!(shown.get(printed) instanceof AlertDialog) || !shown.get(printed).isShowing())
                continue;
            AlertDialog dialog = (AlertDialog) shown.get(printed);
            ShadowAlertDialog shadow = shadowOf(dialog);
            System.out.printf("%.1f s: dialog \"%s\"%n", ms / 1000f, shadow.getTitle());
            if (shadow.getMessage() != null && shadow.getMessage().length() > 0)
                System.out.println("  message: \"" + shadow.getMessage() + "\"");
            EditText field = dialog.findViewById(R.id.profilename_edit);
            if (field != null) {
                System.out.println("  field: \"" + ((TextView) dialog.findViewById(R.id.profilename_view)).getText() + "\"");
                System.out.println("  text: \"" + field.getText() + "\"");
            }
            StringBuilder labels = new StringBuilder();
            for (Button button : buttons(dialog))
                labels.append(labels.length() == 0 ? "" : " | ").append(button.getText());
            System.out.println("  buttons: " + (labels.length() == 0 ? "none" : labels));
        }
    }

    /**
     * Answers the dialog on top: types the text before '/' into its text field, then presses the
     * button with the label after it.
     */
    void answer(String answer, int ms) {
        Dialog top = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing())
                top = dialog;
        int slash = answer.indexOf('/');
        String label = answer.substring(slash + 1);
        if (!(top instanceof AlertDialog)) {
            System.out.printf("%.1f s: answer %s: no dialog shows, skipped%n", ms / 1000f, answer);
            return;
        }
        EditText field = top.findViewById(R.id.profilename_edit);
        for (Button button : buttons((AlertDialog) top))
            if (button.getText().toString().equals(label)) {
                if (slash >= 0 && field != null)
                    field.setText(answer.substring(0, slash));
                System.out.printf("%.1f s: answer %s%n", ms / 1000f, answer);
                button.performClick();
                return;
            }
        System.out.printf("%.1f s: answer %s: the dialog has no button %s, skipped%n", ms / 1000f, answer, label);
    }

    /** The step of the run that seconds after the start falls in. */
    static int step(String seconds) {
        return (int) (Float.parseFloat(seconds) * 1000) / STEP * STEP;
    }

    static List<Button> buttons(AlertDialog dialog) {
        List<Button> buttons = new ArrayList<>();
        for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE}) {
            Button button = dialog.getButton(which);
            if (button != null && button.getVisibility() == View.VISIBLE && button.getText().length() > 0)
                buttons.add(button);
        }
        return buttons;
    }

    void touch(int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
        controller.get().getWindow().getDecorView().dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * The player leaves: pause, stop, destroy. Not while the crash guard's mark is still set
     * (the game ends the process on a pause then), that is before the loading screen has ended.
     */
    void close() throws Exception {
        if (RuntimeEnvironment.getApplication().openFileInput("_startrep").read() != 1)
            controller.pause().stop().destroy();
    }

    static File frames() {
        return new File(System.getProperty("frames", System.getProperty("build.dir", "target") + "/frames"));
    }

    /** The SurfaceView's surface: lockCanvas gives a Canvas on a bitmap, posting keeps a copy. */
    static class Surface extends ShadowSurfaceView.FakeSurfaceHolder {
        Bitmap bitmap;
        volatile Bitmap posted;
        volatile int posts;

        @Override
        public Canvas lockCanvas() {
            return lockCanvas(null);
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            return bitmap == null ? null : new Canvas(bitmap);
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            posted = bitmap.copy(Bitmap.Config.ARGB_8888, false);
            posts++;
        }
    }

    @Implements(SurfaceView.class)
    public static class Screen extends ShadowSurfaceView {
        final Surface surface = new Surface();

        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            return surface;
        }
    }

    /** The device's clock: a sleep takes real time, as the clock moves on with real time. */
    @Implements(SystemClock.class)
    public static class Clock extends ShadowPausedSystemClock {
        @Implementation
        protected static void sleep(long ms) {
            try {
                Thread.sleep(ms);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
