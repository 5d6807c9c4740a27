package game.mythdefense;

import android.app.ProgressDialog;

import game.engine.ElementTree;
import game.engine.EngineUtils;
import game.engine.GameSurface;
import game.engine.ListListener;
import game.engine.ScreenManager;
import game.engine.TaskQueue;

/**
 * The hub: every part of the game reaches the others through these static members.
 */
public class GameController {
	public static main activity = null;
	public static ScreenManager state = null;
	public static GameSurface world = null;
	public static SaveManager profile = null;
	public static NetworkThread worker = null;
	public static TaskQueue controller = null;
	public static MenuDialog inventory = null;
	public static ListListener listener = null;
	public static ElementTree viewport = null;
	public static InformerScreen screen = null;
	public static GameInitializer initializer = null;
	public static ProgressDialog loadingDialog = null;
	public static Thread.UncaughtExceptionHandler defaultHandler = null;
	public static String appKey = "";
	public static float scale = 1.0f;

	public static boolean isNetworkOk = false;
	public static boolean isTimeout = false;
	public static boolean isInitialized = false;
	public static boolean isBusy = false;
	public static boolean isGameOver = false;
	public static boolean isFlagged = false;
	public static boolean screenSizeSet = false;
	public static boolean isCleared = false;
	public static boolean isPending = false;
	public static boolean isLoading = false;
	public static boolean isDebug = false;
	public static boolean isMuted = false;
	public static boolean isSaving = false;
	public static boolean isFirstRun = false;
	public static boolean isAudioOn = false;
	public static boolean isWorkerRunning = false;
	public static boolean stateFlag = false;
	/** Milliseconds the UI thread sleeps after each queued touch. */
	public static long frameRate = 0;
	/** Seconds of the last frame. */
	public static float progress = 0;
	public static int stage = 0;

	/**
	 * The viewport exists from here on, because loading the profile clears it.
	 */
	public static void startGame(main act) {
		activity = act;
		viewport = new ElementTree();
	}

	public static void setWorker(NetworkThread thread) {
		worker = thread;
		isWorkerRunning = true;
		worker.start();
	}

	public static void setAudio(ListListener audio) {
		listener = audio;
	}

	public static void setProfile(SaveManager manager) {
		profile = manager;
	}

	public static void setState(ScreenManager manager) {
		state = manager;
	}

	public static void set(GameInitializer init) {
		initializer = init;
	}

	public static void set(TaskQueue queue) {
		controller = queue;
	}

	public static void set(GameSurface surface) {
		world = surface;
	}

	/**
	 * Runs once for each activity: creates the surface, the task queue and the initializer, and
	 * shows the view. The initializer starts from the renderer once the screen size is known.
	 */
	public static void startSession() {
		if (EngineUtils.isLoaded())
			return;
		GameHooks.installConfig(GameHooks.createConfig());
		GameHooks.installComponent(GameHooks.createComponent());
		GameHooks.installSession(GameHooks.createSession());
		inventory = new MenuDialog();
		InformerScreen.init();
		screen = InformerScreen.instance;
		WaveManager.init();
		world.registerCallbacks();
		activity.showGameView();
	}

	/**
	 * This build is the free edition.
	 */
	public static boolean isSupported() {
		return false;
	}

	public static void initSecurity() {
	}

	public static void handleCode(int code) {
	}

	/** Brings the play timers up to date. */
	public static void tickGame() {
		AnalyticsTracker.accumulateTimers();
	}

	public static void pauseGame() {
		if (state != null)
			state.setPaused(true);
	}

	public static void dispatchEvents() {
		state.pause();
	}

	/**
	 * The next frame starts its timing afresh, so a load is not counted as frame time.
	 */
	public static void resetTimers() {
		if (world != null)
			world.getRenderer().lastFrame = 0;
	}

	public static void collectGarbage() {
		System.gc();
	}

	public static void showMemoryWarning() {
		EngineUtils.showMessage(Localization.getString(1));
	}

	/**
	 * Stops the worker thread and waits for it to end.
	 */
	public static void waitForWorker() {
		isWorkerRunning = false;
		if (worker == null)
			return;
		worker.cancelTasks();
		worker.interrupt();
		try {
			worker.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public static void exitGame() {
		activity.finish();
	}

	/**
	 * Ends the game: GameSurface's message 2000 brings the play timers up to date, saves the
	 * profile and finishes the activity; the process is left running. Without a surface the
	 * activity is finished at once.
	 */
	public static void shutdown() {
		if (world == null)
			exitGame();
		else
			world.handler.obtainMessage(0, 2000, 0).sendToTarget();
	}
}
