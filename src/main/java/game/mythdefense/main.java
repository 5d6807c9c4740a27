/*
 * Runs the game's Android activity: onCreate sets up input, crypto, the controller, the crash
 * handler, map and stage data and text rendering, then calls startGame unless a start is pending.
 * startGame builds the renderer, network worker, audio player, profile and screen manager once per
 * instance and applies the saved language and render mode. Lifecycle callbacks pass pause, resume,
 * stop and destroy on to the ad SDK, the game view, the audio listener and analytics, and
 * uiHandler turns numbered messages into controller calls. Shared state lives in static
 * GameController fields that these steps read and write.
 */
package game.mythdefense;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

import com.chartboost.sdk.Chartboost;

import alrorio.mythdefense.RasterText;
import app.input.FileHandles;
import app.input.InputQueue;
import game.engine.AudioPlayer;
import game.engine.AudioPlayer2;
import game.engine.EngineUtils;
import game.engine.GameSurface;
import game.engine.RenderContext;
import game.engine.ScreenManager;

public class main extends Activity {

    private boolean initialized = false;
    /**
     * Created with the activity, so handleMessage runs on the activity's thread; codes above 64 go
     * to GameController.handleCode, and code 11 starts a session and shows a loading dialog like
     * the one startGame shows, but with string 23.
     */
    public Handler uiHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what > 64)
                GameController.handleCode(msg.what);
            if (msg.what == 11) {
                GameController.startSession();
                GameController.loadingDialog = ProgressDialog.show(GameController.activity, "", StringDecoder.getString(23), false, false);
            }
        }
    };

    // Salt bytes; set the real values here.
    public static final byte[] seedKey = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    /**
     * A null menu returns false so no menu is shown.
     */
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        if (menu == null)
            return false;
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * No item is handled, so every selection returns false and is left to default handling.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            default:
                return false;
        }
    }

    /**
     * Static so it outlives a recreated activity, letting installCrashHandler spot its own handler
     * already installed.
     */
    private static Thread.UncaughtExceptionHandler crashHandler;

    public void installCrashHandler() {
        EngineUtils.initLogging();
        try {
            // The earlier handler is kept so a crash still reaches it after it has been logged
            // here; a recreated activity keeps the installed handler instead of wrapping it.
            final Thread.UncaughtExceptionHandler earlier = Thread.getDefaultUncaughtExceptionHandler();
            if (crashHandler != null && earlier == crashHandler)
                return;
            // startGame's catch block forwards main-thread exceptions to this saved handler.
            GameController.defaultHandler = earlier;
            crashHandler = newCrashHandler(earlier);
            Thread.setDefaultUncaughtExceptionHandler(crashHandler);
        } catch (Exception ex) {
            String stacktrace = Log.getStackTraceString(ex);
            EngineUtils.logError("Handler was not installed:\n" + stacktrace);
        }
    }

    /**
     * Logging, analytics and file output share one try block that swallows any Throwable, so a
     * failure there still lets the exception reach the earlier handler, or GameController.shutdown
     * when none was set.
     */
    private static Thread.UncaughtExceptionHandler newCrashHandler(final Thread.UncaughtExceptionHandler earlier) {
        return new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                try {
                    ex.printStackTrace();
                    String stacktrace = Log.getStackTraceString(ex);
                    EngineUtils.logError("Uncaught exception:\n" + stacktrace);
                    AnalyticsTracker.trackError(ex);
                    FileHandles.log(2, "MYTHDEF", "\n\nuncaughtException:\n-----------------\n" + stacktrace);
                } catch (Throwable tt) {
                }
                if (earlier != null)
                    earlier.uncaughtException(thread, ex);
                else
                    GameController.shutdown();
            }
        };
    }

    @Override
    public void onBackPressed() {
        // Chartboost gets the back press first
        if (Chartboost.onBackPressed())
            return;

        super.onBackPressed();
    }

    /**
     * FLAG_KEEP_SCREEN_ON is added before super.onCreate, and appKey is set before RasterText.init
     * and makeToken read it.
     */
    public void onCreate(Bundle savedInstanceState) {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
        Chartboost.startWithAppId(this, "YOUR_CHARTBOOST_APP_ID", "YOUR_CHARTBOOST_APP_SIGNATURE");
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        FileHandles.init();
        FileHandles.setActivity(this);
        InputQueue.init();
        CryptoUtils.initConstants();
        GameController.startGame(this);
        GameController.appKey = EngineUtils.getAppKey(this);
        installCrashHandler();
        MapRegistry.init();
        StageConfigTable.load();

        RasterText.init(getPackageName(), GameController.appKey, EngineUtils.getDeviceKey((Context) this));

        String token = EngineUtils.makeToken(GameController.activity.getPackageName(), GameController.appKey, EngineUtils.getDeviceKey((Context) GameController.activity));
        RasterText.getInstance().setToken(token, false);
        RasterText.getInstance().setCipherKey(StringDecoder.getString(319));
        // When a start is pending, startGame is left to a later call; initialized keeps it from
        // running twice.
        if (!EngineUtils.isStartPending(this)) {
            startGame();
        }
        // Analytics and the ad SDK get onCreate after startGame, so they are set up even when
        // startGame is deferred or ends in its catch block.
        AnalyticsTracker.init(this);
        Chartboost.onCreate(this);
    }

    /**
     * Everything inside runs once per activity instance because initialized is set first;
     * exceptions are logged and passed on instead of escaping onCreate.
     */
    public void startGame() {
        boolean pirated = true;
        GameController.initSecurity();
        try {
            if (!initialized) {
                initialized = true;
                RenderContext.init();
                // NetworkThread becomes the worker that the later queueVerify and queueSave calls
                // use.
                GameController.setWorker(new NetworkThread());
                GameSurface.checkDeviceModel();
                // Backends 1 and 2 use AudioPlayer2; any other value uses AudioPlayer.
                int audioBackend = EngineUtils.getAudioBackend();
                switch (audioBackend) {
                    case 1:
                    case 2:
                        GameController.setAudio(new AudioPlayer2());
                        break;
                    default:
                        GameController.setAudio(new AudioPlayer());
                        break;
                }
                GameController.setProfile(new SaveManager());
                // Only a profile with no saved data gets the detected language, which goes into
                // the settings' language.
                if (!GameController.profile.loadGame())
                    GameController.profile.getState().language = Localization.detectLanguage();

                EngineUtils.onProfileLoaded();
                GameController.worker.queueVerify(GameController.appKey);
                // A start value of 1 sets the settings' render mode to 2 and saves it. A value of 2 is
                // left as it is on disk; any other value is rewritten as 1.
                int repval = GameSurface.readStartRep();
                FileHandles.logInfo("main.repval = " + repval);
                switch (repval) {
                    case 1:
                        break;
                    default:
                        pirated = false;
                        break;
                }
                if (pirated) {
                    GameController.profile.getState().renderMode = RenderContext.MODE_ANDROID_CANVAS;
                    GameController.profile.saveCurrent();
                }
                if (repval != 2)
                    GameSurface.writeStartRep((byte) 1);
                // A stored render mode of 0 is replaced by MODE_OPENGL in both RenderContext and
                // the settings.
                RenderContext.renderMode = GameController.profile.getState().renderMode;
                if (RenderContext.renderMode == 0) {
                    GameController.profile.getState().renderMode = RenderContext.renderMode = RenderContext.MODE_OPENGL;
                }

                // The settings' language is queued on the worker as a byte, beside the key built
                // from string 322 and the byte 7.
                GameController.worker.queueSave(EngineUtils.toKey(StringDecoder.getString(322)), (byte) GameController.profile.getState().language, (byte) 7);
                GameController.setState(new ScreenManager());

                // When EngineUtils reports nothing loaded, a session starts under a progress
                // dialog of string 22 that cannot be cancelled.
                if (!EngineUtils.isLoaded()) {
                    GameController.startSession();
                    GameController.loadingDialog = ProgressDialog.show(GameController.activity, "", StringDecoder.getString(22), false, false);
                }
            }
        } catch (Exception ex) {
            String stacktrace = Log.getStackTraceString(ex);
            EngineUtils.logError("Main thread exception:\n" + stacktrace);
            // Passed to the saved default handler when there is one; otherwise EngineUtils.logError
            // gets the trace.
            if (GameController.defaultHandler != null)
                GameController.defaultHandler.uncaughtException(Thread.currentThread(), ex);
            else
                EngineUtils.logError("Main thread exception:\n" + stacktrace);
        }
    }

    /**
     * Does nothing until GameController.world exists.
     */
    public void showGameView() {
        if (GameController.world != null) {
            setContentView(GameController.world);
            GameController.world.requestFocus();
        }
    }

    /**
     * onPause calls listener.pauseAll, and onResume calls listener.resumeAll.
     */
    protected void onPause() {
        super.onPause();
        Chartboost.onPause(this);
        if (GameController.world != null)
            GameController.world.onPause();
        if (null != GameController.listener)
            GameController.listener.pauseAll();
        // The start value is read after audio is paused and the analytics session is ended; a
        // value of 1 then halts the process with Runtime.halt, which skips shutdown hooks, so
        // onStop and onDestroy do not run.
        int repval = GameSurface.readStartRep();
        AnalyticsTracker.endGameAnalyticsSession();
        if (repval == 1) {
            Runtime.getRuntime().halt(0);
        }
    }

    protected void onResume() {
        super.onResume();
        Chartboost.onResume(this);
        GameController.isTimeout = false;
        if (GameController.world != null)
            GameController.world.onResume();
        // The game is paused on every resume, even though the audio listener resumes.
        GameController.pauseGame();
        if (null != GameController.listener)
            GameController.listener.resumeAll();
        AnalyticsTracker.startGameAnalyticsSession();
    }

    protected void onSaveInstanceState(Bundle outState) {
        GameController.tickGame();
        // tickGame runs first. saveIfNeeded is skipped while isSaving is set.
        if (GameController.profile != null && !GameController.isSaving) {
            GameController.profile.saveIfNeeded();
        }
        super.onSaveInstanceState(outState);
        // exitGame runs only when both isFirstRun and isAudioOn are set, after tickGame, the
        // profile save and the super call.
        if (GameController.isFirstRun && GameController.isAudioOn)
            GameController.exitGame();
    }

    protected void onStart() {
        super.onStart();
        Chartboost.onStart(this);
        AnalyticsTracker.startFlurrySession();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    protected void onStop() {
        super.onStop();
        Chartboost.onStop(this);
        if (null != GameController.listener)
            GameController.listener.pauseAll();
        GameController.tickGame();
        AnalyticsTracker.endSession();
    }

    protected void onDestroy() {
        super.onDestroy();
        Chartboost.onDestroy(this);
        if (null != GameController.listener)
            GameController.listener.pauseAll();

        if (GameController.world != null)
            GameController.world.endGameLoop();

        // GameController.shutdown runs last, after the game loop is ended and waitForWorker
        // returns.
        GameController.waitForWorker();
        GameController.shutdown();
    }
}
