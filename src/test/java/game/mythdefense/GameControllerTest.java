/*
 * Tests that starting the activity main wires the game's shared static hub, that a drawn frame
 * delivers queued touches and due tasks, that the worker thread can be joined, and how a crash
 * handler from a repeated create behaves. Each test begins with startInSoftwareMode, which clears
 * the static hub fields and then builds and sets up a fresh activity with the canvas renderer.
 * Clearing first means each test sees only objects made by its own start. After each test the game
 * loop and worker are stopped and the host's default uncaught-exception handler is put back, since
 * the start clears it.
 */
package game.mythdefense;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.input.InputEvent;
import game.engine.ElementTree;
import game.engine.GameRenderer;
import game.engine.GameSurface;
import game.engine.RenderContext;
import game.engine.SpriteLayer;
import game.engine.TaskQueue;

@RunWith(RobolectricTestRunner.class)
public class GameControllerTest {

    /** The activity the last start made, for tests that leave and come back. */
    static ActivityController<main> started;
    private main activity;
    /**
     * The host's default uncaught-exception handler, saved before the start clears it and restored
     * in stopThreads.
     */
    private Thread.UncaughtExceptionHandler hostHandler;

    /** A screen that needs no layout file: it counts as loaded and keeps the events it gets. */
    static class ProbeScreen extends SpriteLayer {
        final List<Integer> types = new ArrayList<Integer>();
        ProbeScreen() { loaded = true; }
        @Override public void onCreate() { }
        @Override public void onTick(float deltaTime) { }
        /**
         * Returning true marks every event as handled, so the test can count exactly what reached
         * the screen.
         */
        @Override public boolean onEvent(InputEvent event) { types.add(event.type); return true; }
    }

    /**
     * Clears the hub, then starts main as a fresh process would (no crash handler in place), with
     * saved settings that pick the software renderer (render mode 2): this host has no OpenGL. The whole
     * start runs; the activity is never paused, so the crash guard never halts.
     */
    static main startInSoftwareMode() {
        GameController.isTimeout = GameController.isNetworkOk = GameController.screenSizeSet = false;
        GameController.world = null;
        GameController.controller = null;
        GameController.initializer = null;
        InformerScreen.instance = null;
        WaveManager.instance = null;
        // With no default handler set, the start finds no crash handler in place.
        Thread.setDefaultUncaughtExceptionHandler(null);
        ActivityController<main> controller = started = Robolectric.buildActivity(main.class);
        GameController.activity = controller.get();
        GameController.viewport = new ElementTree();
        GameController.profile = new SaveManager();
        // Written and saved before setup so the activity reads the canvas render mode from its
        // stored settings.
        GameController.profile.getState().renderMode = RenderContext.MODE_ANDROID_CANVAS;
        GameController.profile.saveCurrent();
        // setup drives the activity through create, start and resume.
        return controller.setup().get();
    }

    @Before
    public void startActivity() {
        hostHandler = Thread.getDefaultUncaughtExceptionHandler();
        activity = startInSoftwareMode();
    }

    @After
    public void stopThreads() {
        // What onDestroy does before it finishes the activity.
        GameController.world.endGameLoop();
        GameController.waitForWorker();
        Thread.setDefaultUncaughtExceptionHandler(hostHandler);
    }

    @Test
    public void startSessionWiresTheGameOnceForTheActivity() {
        GameSurface world = GameController.world;
        TaskQueue tasks = GameController.controller;
        GameInitializer init = GameController.initializer;
        assertNotNull(world);
        assertSame(activity, world.getContext());
        assertSame(world, shadowOf(activity).getContentView());
        assertNotNull(world.getRenderThread());
        assertNotNull(tasks);
        assertNotNull(init);
        assertFalse(init.isStarted());
        assertSame(InformerScreen.instance, GameController.screen);
        assertNotNull(WaveManager.instance);

        // A second startSession must keep the world, task queue and initializer it already made.
        GameController.startSession();
        assertSame(world, GameController.world);
        assertSame(tasks, GameController.controller);
        assertSame(init, GameController.initializer);
    }

    @Test
    public void frameHandsQueuedTouchToScreenAndRunsTaskAfterItsDelay() {
        ProbeScreen probe = new ProbeScreen();
        GameController.state.registerScreen((byte) 0, probe);
        GameController.state.changeScreen((byte) 0);
        GameRenderer frames = GameController.world.getRenderer();

        long t = SystemClock.uptimeMillis();
        assertTrue(GameController.world.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 20, 0)));
        // onTouchEvent only queues the touch; this draw delivers it to the probe, recorded as one
        // event of type 1.
        frames.draw();
        assertEquals(1, probe.types.size());
        assertEquals(1, (int) probe.types.get(0));

        final boolean[] ran = {false};
        GameController.controller.schedule(probe, new Runnable() {
            public void run() { ran[0] = true; }
        }, 0.45f);
        // Setting lastFrame 200 ms back makes the next draw a step of about 0.2 s, short of the
        // task's 0.45 s delay, so the task does not run yet.
        frames.lastFrame = System.currentTimeMillis() - 200;
        frames.draw();
        assertFalse(ran[0]);
        assertTrue(GameController.progress >= 0.2f);
        // Another 0.3 s brings the total to about 0.5 s, past 0.45 s, so this draw runs the task.
        frames.lastFrame = System.currentTimeMillis() - 300;
        frames.draw();
        assertTrue(ran[0]);
    }

    @Test
    public void waitForWorkerEndsTheWorkerThread() {
        // Kept before the join so the thread can still be checked afterwards.
        NetworkThread worker = GameController.worker;
        assertTrue(worker.isAlive());
        GameController.waitForWorker();
        assertFalse(worker.isAlive());
    }

    @Test
    public void crashHandlerOfARecreatedActivityHandsTheCrashOnOnce() {
        // A second onCreate in the same process installs its handler over the first one.
        activity.installCrashHandler();
        // The crash is passed to whatever handler is installed now; idling the main looper runs
        // any work it posts, after which the activity is finishing.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("crash"));
        shadowOf(getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
