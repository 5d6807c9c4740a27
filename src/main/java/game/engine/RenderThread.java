/*
 * Runs a render session on its own thread; each session takes the static GLSurfaceView.initLock,
 * and guardedRun then picks the GL loop or the canvas loop. The GL loop drives EglHelper through
 * start, createSurface, swapBuffers and finish, and rebuilds EGL after a pause or a lost context.
 * Sizes come from onSizeChanged under view.renderLock, and view.attached tells the loop that the
 * surface changed. stopThread clears GameController.isInitialized, which ends either loop, and
 * then waits for the thread to finish.
 */
package game.engine;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.util.Log;

import app.input.FileHandles;

import game.mythdefense.GameController;
import game.mythdefense.OnAlarmReceiver;

import javax.microedition.khronos.opengles.GL10;

/**
 * One thread draws either through EGL (RenderContext.renderMode 1) or by locking a canvas (mode
 * 2). Pause, focus, surface and size flags are set by callbacks from other threads and read in the
 * loops.
 */
class RenderThread extends Thread
{
    final GLSurfaceView view;
    /**
     * Consumed at the start of each session; requestRender sets it again so that run starts
     * another session.
     */
    private boolean running;
    /**
     * Time the loop was last active, or last saw the network as OK; it drives the halt after five
     * minutes paused.
     */
    private long lastTime;
    /**
     * Count of swaps in a row that reported a lost context; a good swap resets it to zero, and a
     * value above 2 triggers the relaunch.
     */
    private int failCount;
    private volatile boolean paused;
    private volatile boolean hasFocus;
    private volatile boolean surfaceReady;
    /**
     * Set from the swap result; the GL loop then finishes EGL and starts it again.
     */
    private volatile boolean contextLost;
    /**
     * Written by onSizeChanged and read by the loops, both under view.renderLock.
     */
    private int width;
    private int height;
    private Renderer renderer;
    /**
     * Holds a single task, and a new one replaces the old. It is never cleared, so it runs on
     * every loop pass that meets the conditions.
     */
    private Runnable queuedTask;
    private EglHelper eglHelper;
    public int frameCount;
    public int lostCount;
    
    /**
     * Sets GameController.isInitialized so that the loops will run; stopThread clears it again.
     */
    RenderThread(final GLSurfaceView view, final Renderer renderer) {
        this.running = true;
        this.lastTime = 0L;
        this.failCount = 0;
        this.paused = false;
        this.hasFocus = false;
        this.surfaceReady = false;
        this.contextLost = false;
        this.width = 0;
        this.height = 0;
        this.eglHelper = null;
        this.frameCount = 0;
        this.lostCount = 0;
        this.view = view;
        GameController.isInitialized = true;
        view.renderLock.lock();
        try {
            this.width = (this.height = 0);
            view.attached = false;
        }
        finally {
            view.renderLock.unlock();
        }
        this.renderer = renderer;
        this.setName("GLThread");
    }
    
    /**
     * Works only after guardedRun has created eglHelper, which happens in GL mode.
     */
    public int getEglError() {
        return this.eglHelper.getEgl().eglGetError();
    }
    
    /**
     * Has an effect only while the current session has not yet returned to the while check in run.
     */
    public void requestRender() {
        this.running = true;
    }
    
    @Override
    public void run() {
        // Each session consumes the running flag. Another session starts only if requestRender was
        // called in the meantime. After the default handler, continue skips logError, while
        // finally still releases initLock.
        while (this.running) {
            this.running = false;
            try {
                try {
                    // The lock is static, so sessions of different views never overlap; finally
                    // releases it after each session.
                    GLSurfaceView.initLock.acquire();
                }
                catch (InterruptedException e) {
                    return;
                }
                this.guardedRun();
            }
            catch (Throwable e2) {
                e2.printStackTrace();
                final String stackTrace = Log.getStackTraceString(e2);
                EngineUtils.logError("Draw thread exception:\n" + stackTrace);
                if (GameController.defaultHandler != null) {
                    GameController.defaultHandler.uncaughtException(Thread.currentThread(), e2);
                    continue;
                }
                EngineUtils.logError(stackTrace);
            }
            finally {
                GLSurfaceView.initLock.release();
            }
        }
    }
    
    /**
     * Returns false once GameController.isInitialized is false. While a loading dialog exists,
     * focus is ignored: for example, with paused false, hasFocus false and surfaceReady true, the
     * result is false and frames are drawn.
     */
    public boolean shouldPause() {
        if (GameController.loadingDialog != null) {
            return (this.paused || !this.surfaceReady) && GameController.isInitialized;
        }
        return (this.paused || !this.hasFocus || !this.surfaceReady) && GameController.isInitialized;
    }
    
    public void onSurfaceCreated() {
        FileHandles.logInfo("surfaceCreated():");
        this.surfaceReady = true;
    }
    
    public void onSurfaceDestroyed() {
        FileHandles.logInfo("surfaceDestroyed():\n");
        this.surfaceReady = false;
    }
    
    public void onPause() {
        this.paused = true;
    }
    
    public void onResume() {
        this.paused = false;
    }
    
    public void onWindowFocusChanged(final boolean hasFocus) {
        FileHandles.logInfo("onWindowFocusChanged: " + hasFocus);
        this.hasFocus = hasFocus;
    }
    
    /**
     * Setting attached tells the loop to rebuild the surface and call onSurfaceChanged with these
     * sizes.
     */
    public void onSizeChanged(final int w, final int h) {
        this.view.renderLock.lock();
        try {
            this.width = w;
            this.height = h;
            this.view.attached = true;
        }
        finally {
            this.view.renderLock.unlock();
        }
    }
    
    /**
     * Clearing the flag lets either loop leave, and join then waits for that; if interrupted, the
     * interrupt status is restored.
     */
    public void stopThread() {
        GameController.isInitialized = false;
        try {
            this.join();
        }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
    
    public void queueEvent(final Runnable r) {
        this.queuedTask = r;
    }
    
    /**
     * GL start gets one attempt here; if it fails, the view switches to the canvas holder and runs
     * the canvas loop. Setting renderMode lets each loop's mode check detect a later switch.
     */
    private void guardedRun() {
        boolean useGl = RenderContext.renderMode == RenderContext.MODE_OPENGL;
        if (useGl) {
            this.view.setHolderType(useGl);
            this.eglHelper = new EglHelper(this.view);
            useGl = this.eglHelper.start(this.view.renderRequested, true);
        }
        if (!useGl) {
            this.view.setHolderType(false);
        }
        if (useGl) {
            RenderContext.renderMode = RenderContext.MODE_OPENGL;
            this.guardedRunGl();
        }
        else {
            RenderContext.renderMode = RenderContext.MODE_ANDROID_CANVAS;
            this.runCanvas();
        }
    }
    
    private void guardedRunGl() {
        this.failCount = 0;
        this.lostCount = 0;
        this.frameCount = 0;
        // True means onSurfaceCreated is due on the next active pass.
        boolean isOk = true;
        boolean sizeChanged = true;
        boolean hasSurface = false;
        GL10 gl = null;
        GameController.isBusy = true;
        // Starts true, so the first active pass calls start again, with up to three attempts, and
        // then creates a surface.
        boolean noSurface = true;
        this.lastTime = System.currentTimeMillis();
        while (GameController.isInitialized) {
            // Tears down EGL once when paused or when the context is lost; noSurface makes the
            // next active pass rebuild it.
            if ((this.paused || this.contextLost) && !noSurface) {
                FileHandles.logInfo("mPaused || mContextLost");
                this.eglHelper.finish();
                noSurface = true;
            }
            final boolean pause = this.shouldPause();
            if (pause) {
                SystemClock.sleep(200);
                // While the network is OK the timer keeps being refreshed, so the halt only
                // happens after five minutes paused without it.
                if (GameController.isNetworkOk) {
                    this.lastTime = System.currentTimeMillis();
                }
                else if (System.currentTimeMillis() - this.lastTime > 300000L) {
                    // halt the process after five minutes paused
                    Runtime.getRuntime().halt(0);
                }
            }
            else {
                this.lastTime = System.currentTimeMillis();
                boolean stop = false;
                boolean surfaceChanged = false;
                int w = 0;
                int h = 0;
                if (!GameController.isInitialized) {
                    stop = true;
                }
                else {
                    this.view.renderLock.lock();
                    try {
                        // Reads the size and clears the changed flag under the same lock that
                        // onSizeChanged takes, so the two values stay a pair.
                        surfaceChanged = this.view.attached;
                        w = this.width;
                        h = this.height;
                        if (!pause) {
                            this.view.attached = false;
                        }
                    }
                    finally {
                        this.view.renderLock.unlock();
                    }
                }
                if (noSurface || surfaceChanged) {
                    hasSurface = false;
                }
                // The queued task runs only when a surface is current and EGL is live.
                if (this.queuedTask != null && hasSurface && !this.contextLost && !this.paused) {
                    this.queuedTask.run();
                }
                // A switch to canvas mode made elsewhere ends this loop.
                stop |= (RenderContext.renderMode == RenderContext.MODE_ANDROID_CANVAS);
                if (stop) {
                    break;
                }
                // Rebuilds EGL and resets the loss state; surfaceChanged and isOk force a new
                // surface, onSurfaceCreated and onSurfaceChanged.
                if (noSurface) {
                    this.eglHelper.start(this.view.renderRequested, false);
                    this.lostCount = 0;
                    this.contextLost = false;
                    surfaceChanged = true;
                    noSurface = false;
                    isOk = true;
                }
                if (surfaceChanged) {
                    if ((gl = (GL10)this.eglHelper.createSurface(this.view.holder)) != null) {
                        hasSurface = true;
                        FileHandles.logInfo("mEglHelper.createSurface() OK");
                    }
                    sizeChanged = true;
                }
                if (isOk) {
                    this.renderer.onSurfaceCreated(gl, null);
                    isOk = false;
                }
                if (sizeChanged) {
                    this.renderer.onSurfaceChanged(gl, w, h);
                    sizeChanged = false;
                }
                // Setup above still happens, but no frame is drawn while paused, unfocused without
                // a loading dialog, without a surface or with a zero size.
                if (this.paused || (!this.hasFocus && GameController.loadingDialog == null) || !this.surfaceReady || w <= 0 || h <= 0) {
                    continue;
                }
                this.renderer.drawFrame(gl, null);
                this.contextLost = !this.eglHelper.swapBuffers();
                ++this.frameCount;
                if (this.contextLost) {
                    ++this.lostCount;
                }
                if (this.contextLost) {
                    ++this.failCount;
                }
                else {
                    this.failCount = 0;
                }
                // For example, three lost swaps in a row give failCount 3 and lead to the
                // relaunch. Rebuilding EGL does not reset the count; only a good swap does.
                if (this.failCount <= 2) {
                    continue;
                }
                // context keeps getting lost: schedule a relaunch and exit
                System.gc();
                // Schedules a broadcast to OnAlarmReceiver 3000 ms from now on the
                // elapsed-realtime clock, then shuts the game down.
                final Intent intent = new Intent(GameController.activity, OnAlarmReceiver.class);
                final AlarmManager mgr = (AlarmManager)GameController.activity.getSystemService(Context.ALARM_SERVICE);
                final PendingIntent pendingIntent = PendingIntent.getBroadcast(GameController.activity, 0, intent, 0);
                mgr.set(2, SystemClock.elapsedRealtime() + 3000L, pendingIntent);
                FileHandles.logInfo("Exit for relaunch");
                GameController.shutdown();
            }
        }
        // Lets the renderer free its GL resources before the context is destroyed.
        if (gl != null) {
            this.renderer.release(gl);
        }
        this.eglHelper.finish();
    }
    
    /**
     * Swaps outside the loop, and only in GL mode; it counts frames and losses but leaves
     * failCount alone.
     */
    public void requestRenderFrame() {
        if (RenderContext.renderMode == RenderContext.MODE_OPENGL) {
            this.contextLost = !this.eglHelper.swapBuffers();
        }
        ++this.frameCount;
        if (this.contextLost) {
            ++this.lostCount;
        }
    }
    
    /**
     * Same pause, halt and size handling as the GL loop, but it draws on a locked canvas and has
     * no EGL state.
     */
    private void runCanvas() {
        boolean sizeChanged = true;
        this.lastTime = System.currentTimeMillis();
        while (GameController.isInitialized) {
            final boolean pause = this.shouldPause();
            if (pause) {
                SystemClock.sleep(200);
                if (GameController.isNetworkOk) {
                    this.lastTime = System.currentTimeMillis();
                }
                else if (System.currentTimeMillis() - this.lastTime > 300000L) {
                    // halt the process after five minutes paused
                    Runtime.getRuntime().halt(0);
                }
            }
            else {
                this.lastTime = System.currentTimeMillis();
                boolean stop = false;
                boolean surfaceChanged = false;
                int w = 0;
                int h = 0;
                if (!GameController.isInitialized) {
                    stop = true;
                }
                else {
                    this.view.renderLock.lock();
                    try {
                        surfaceChanged = this.view.attached;
                        w = this.width;
                        h = this.height;
                        if (!pause) {
                            this.view.attached = false;
                        }
                    }
                    finally {
                        this.view.renderLock.unlock();
                    }
                }
                if (pause) {
                    SystemClock.sleep(200);
                    continue;
                }
                if (stop) {
                    break;
                }
                if (this.queuedTask != null) {
                    this.queuedTask.run();
                }
                // A switch to GL mode made elsewhere ends this loop.
                stop |= (RenderContext.renderMode == RenderContext.MODE_OPENGL);
                if (stop) {
                    break;
                }
                if (surfaceChanged) {
                    sizeChanged = true;
                }
                if (sizeChanged) {
                    this.renderer.onSurfaceChanged(null, w, h);
                    sizeChanged = false;
                }
                if (w <= 0 || h <= 0) {
                    continue;
                }
                Canvas canvas = null;
                try {
                    // lockCanvas gives null when the surface is not available; a null or failed
                    // lock skips the frame.
                    canvas = this.view.holder.lockCanvas(null);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                if (canvas == null) {
                    continue;
                }
                // Code that also synchronizes on the holder waits while the frame is drawn.
                synchronized (this.view.holder) {
                    this.renderer.drawFrame(null, canvas);
                }
                this.view.holder.unlockCanvasAndPost(canvas);
            }
        }
    }
}
