/*
 * Sets up EGL for one view, retrying config choice and context creation, and publishes the chosen
 * config through the static GLSurfaceView.chosenConfig that createSurface later reads. While a
 * late retry runs, GameController.isBusy is raised, and it is restored when start returns.
 * createSurface hands back the context's GL, passed through the view renderer's wrapGl when a
 * renderer is set. swapBuffers reports context loss to the render loop, and that loop then calls
 * finish and start again.
 */
package game.engine;

import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceHolder;

import app.input.FileHandles;

import game.mythdefense.GameController;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;

/**
 * Owns the EGL display, context and window surface for one view. start creates the display and
 * context, createSurface binds a window surface, and finish tears them down in reverse order.
 */
class EglHelper
{
    /**
     * View whose renderer, when not null, gets to wrap the GL object returned by createSurface.
     */
    final GLSurfaceView view;
    EGL10 egl;
    EGLDisplay display;
    EGLSurface surface;
    EGLContext context;
    
    public EglHelper(final GLSurfaceView view) {
        this.view = view;
    }
    
    /**
     * Returns true only when a config was found and eglCreateContext did not throw. The first
     * start gets one attempt and later starts get three; for example, with first false a failure
     * runs the loop for numError 0, 1 and 2.
     */
    public boolean start(final boolean requestRender, final boolean first) {
        Log.i("MYTHDEF", "guardedRunGl: mEglHelper.start()..");
        final int maxRetries = first ? 1 : 3;
        this.egl = (EGL10)EGLContext.getEGL();
        // Saved so the flag can be put back at the end, whatever the attempts changed.
        final boolean busy = GameController.isBusy;
        boolean isOk = false;
        // Passed to chooseConfig; it is cleared after a context-creation exception so that later
        // attempts ask with false.
        boolean doFallbackVersion2 = true;
        for (int numError = 0; !isOk && numError < maxRetries; ++numError) {
            // Raised only on the third attempt of a non-first start, unless it was already set by
            // the caller.
            GameController.isBusy = (busy || (!first && numError == 2));
            this.display = this.egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
            GLSurfaceView.chosenConfig = GLSurfaceView.chooseConfig(this.egl, this.display, doFallbackVersion2);
            isOk = (GLSurfaceView.chosenConfig != null);
            if (!isOk) {
                // Waits 400 ms before trying for a config again.
                SystemClock.sleep(400);
            }
            else {
                try {
                    this.context = this.egl.eglCreateContext(this.display, GLSurfaceView.chosenConfig, EGL10.EGL_NO_CONTEXT, null);
                }
                catch (Exception ex) {
                    final String stackTrace = Log.getStackTraceString(ex);
                    String msg = "";
                    if (this.egl == null) {
                        msg = String.valueOf(msg) + ", mEgl = null";
                    }
                    if (this.display == null) {
                        msg = String.valueOf(msg) + ", mEglDisplay = null";
                    }
                    if (GLSurfaceView.chosenConfig == null) {
                        msg = String.valueOf(msg) + ", mEglConfig = null";
                    }
                    Log.w("MYTHDEF", "eglCreateContext exception(" + msg + "):\n" + stackTrace);
                    // Makes the loop try again, now passing false to chooseConfig.
                    doFallbackVersion2 = false;
                    isOk = false;
                }
            }
        }
        GameController.isBusy = busy;
        // Makes createSurface build its first surface without destroying an older one.
        this.surface = null;
        SystemClock.sleep(100);
        Log.i("MYTHDEF", "..done start()");
        return isOk;
    }
    
    /**
     * Needs a successful start first, because it reads context and the shared chosen config. Any
     * earlier surface is unbound and destroyed before the new window surface on the holder is made
     * current.
     */
    public GL createSurface(final SurfaceHolder surfaceHolder) {
        if (this.surface != null) {
            // Unbinds the surface from the context before it is destroyed.
            this.egl.eglMakeCurrent(this.display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
            this.egl.eglDestroySurface(this.display, this.surface);
        }
        this.surface = this.egl.eglCreateWindowSurface(this.display, GLSurfaceView.chosenConfig, surfaceHolder, null);
        this.egl.eglMakeCurrent(this.display, this.surface, this.surface, this.context);
        GL gl = this.context.getGL();
        if (this.view.renderer != null) {
            gl = this.view.renderer.wrapGl(gl);
        }
        return gl;
    }
    
    /**
     * Only the context-lost error gives false; a swap that fails with any other error still
     * returns true.
     */
    public boolean swapBuffers() {
        this.egl.eglSwapBuffers(this.display, this.surface);
        final int error = this.egl.eglGetError();
        // 12302 is EGL_CONTEXT_LOST
        return error != 12302;
    }
    
    /**
     * Tears down in the order surface, context, display, and nulls each one, so a repeated call
     * skips work that is already done.
     */
    public void finish() {
        FileHandles.logInfo("guardedRunGl: mEglHelper.finish()..");
        if (this.surface != null) {
            this.egl.eglMakeCurrent(this.display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
            this.egl.eglDestroySurface(this.display, this.surface);
            this.surface = null;
        }
        FileHandles.logInfo("finish(): mEglSurface destroyed");
        if (this.context != null) {
            this.egl.eglDestroyContext(this.display, this.context);
            this.context = null;
        }
        FileHandles.logInfo("finish(): mEglContext destroyed");
        if (this.display != null) {
            this.egl.eglTerminate(this.display);
            this.display = null;
        }
        FileHandles.logInfo("..done finish()");
    }
    
    public EGL10 getEgl() {
        return this.egl;
    }
}
