/*
 * Hosts an Android SurfaceView that forwards surface, focus and lifecycle events to a
 * RenderThread, and picks an EGL frame-buffer config by scoring every config the display offers.
 * setRenderer must run before the surface is created, because surfaceCreated, queueEvent and
 * onDetachedFromWindow call the thread without a null check; the other callbacks skip forwarding
 * while there is no thread. Config selection keeps the fetched configs in a static field and reads
 * attributes through one static slot.
 */
package game.engine;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.concurrent.Semaphore;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

public class GLSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
	private static EGLConfig configs[] = null;
	private static int[] attribValue = new int[1];
	private static boolean debugEnabled = false;

	private static final int[][] configAttribs =
		{{
			EGL10.EGL_DEPTH_SIZE, 0,
			EGL10.EGL_CONFIG_CAVEAT, EGL10.EGL_NONE,
			EGL10.EGL_NONE
		}, {
			EGL10.EGL_DEPTH_SIZE, 16,
			EGL10.EGL_CONFIG_CAVEAT, EGL10.EGL_NONE,
			EGL10.EGL_NONE
		}, {
			EGL10.EGL_DEPTH_SIZE, 0,
			EGL10.EGL_CONFIG_CAVEAT, -1,
			EGL10.EGL_NONE
		}, {
			EGL10.EGL_DEPTH_SIZE, 16,
			EGL10.EGL_CONFIG_CAVEAT, -1,
			EGL10.EGL_NONE
		}};

	static final Semaphore initLock = new Semaphore(1);
	
	static EGLConfig chosenConfig = null;
	
	/**
	 * Initializes EGL on dpy, asks once for the config count and again for the configs themselves,
	 * then lets findBestConfig choose. It returns null when the display reports no configs. The
	 * debug flag asks for a 16-bit depth buffer, otherwise for none.
	 */
	static EGLConfig chooseConfig(EGL10 egl, EGLDisplay dpy, boolean debug) {
		int num_config[] = new int[1];
		int desiredDepth = 0;
		EGLConfig result = null;
		Log.i("GLEngine", "find GL cfg started...");
		
		egl.eglInitialize(dpy, new int[2]);
		desiredDepth = debug ? 16 : 0;

		egl.eglGetConfigs(dpy, null, 0, num_config);
		int configCount = num_config[0];
		if (configCount <= 0) {
			return null;
		}
		configs = new EGLConfig[configCount];
		egl.eglGetConfigs(dpy, configs, configCount, num_config);
		result = findBestConfig(egl, dpy, desiredDepth, configs);
		Log.i("GLEngine", "find GL cfg done!");
		return result;
	}

	public static EGLConfig findBestConfig(EGL10 egl, EGLDisplay display, int desiredDepth,
			EGLConfig[] configs) {
		EGLConfig bestConfig = null;
		int bestScore = 10000;

		// Reading the error once clears any pending EGL error before the attribute queries below.
		egl.eglGetError();
		for (EGLConfig config : configs) {
			int red = getConfigAttrib(egl, display, config, EGL10.EGL_RED_SIZE, 0);
			int green = getConfigAttrib(egl, display, config, EGL10.EGL_GREEN_SIZE, 0);
			int blue = getConfigAttrib(egl, display, config, EGL10.EGL_BLUE_SIZE, 0);
			int alpha = getConfigAttrib(egl, display, config, EGL10.EGL_ALPHA_SIZE, 0);

			int configDepth = getConfigAttrib(egl, display, config, EGL10.EGL_DEPTH_SIZE, 0);
			int configStencil = getConfigAttrib(egl, display, config, EGL10.EGL_STENCIL_SIZE, 0);

			// A failed caveat query counts as a slow config. The score sums the distance of red,
			// green and blue from 5-6-5 plus a quarter of alpha, depth distance and stencil. With
			// desiredDepth 0, an RGB565 config with 16-bit depth scores 0 + 16 / 4 = 4, while
			// RGBA8888 with no depth scores 3 + 2 + 3 + 8 / 4 = 10, so the 565 config wins.
			int configCaveat = getConfigAttrib(egl, display, config, EGL10.EGL_CONFIG_CAVEAT,
					EGL10.EGL_SLOW_CONFIG);

			// Compute the score
			int score = Math.abs(red - 5) + Math.abs(green - 6) + Math.abs(blue - 5)
					+ (Math.abs(alpha) + Math.abs(configDepth - desiredDepth)
					+ Math.abs(configStencil)) / 4;

			// Penalize slow configs
			if (configCaveat == EGL10.EGL_SLOW_CONFIG) {
				if (game.mythdefense.GameController.isBusy) {
					score += 100;
				}
			}

			// A config replaces the best only if it scores lower and its caveat is EGL_NONE or -1,
			// or it is slow while GameController.isBusy is set (and so already carries the 100
			// penalty). If nothing qualifies the result is null, and a score of 10000 or more
			// never wins.
			if (score < bestScore
					&& ((configCaveat == EGL10.EGL_SLOW_CONFIG && game.mythdefense.GameController.isBusy)
					|| configCaveat == EGL10.EGL_NONE || configCaveat == -1)) {
				bestScore = score;
				bestConfig = config;
			}
		}
		return bestConfig;
	}

	private static int getConfigAttrib(EGL10 egl, EGLDisplay dpy, EGLConfig config, int what,
			int defaultValue) {
		// Returns defaultValue when the query fails; the shared attribValue slot is read straight
		// after each query.
		return egl.eglGetConfigAttrib(dpy, config, what, attribValue) ? attribValue[0] : defaultValue;
	}
	
	Lock renderLock = new ReentrantLock();

	public GLSurfaceView(Context context) {
		super(context);
		registerCallbacks();
	}

	public GLSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		registerCallbacks();
	}

	boolean attached = true;
	SurfaceHolder holder = null;

	/**
	 * Removing before adding keeps this view registered as a holder callback only once.
	 */
	private void registerCallbacks() {
		holder = getHolder();
		holder.removeCallback(this);
		holder.addCallback(this);
	}

	void setHolderType(boolean z) {
		if (z) {
			holder.setType(SurfaceHolder.SURFACE_TYPE_GPU);
		} else {
			holder.setType(SurfaceHolder.SURFACE_TYPE_NORMAL);
		}
	}

	private RenderThread renderThread = null;
	GlWrapper renderer = null;

	/**
	 * Each call creates and starts a new thread that replaces the one this view refers to.
	 */
	public void setRenderer(Renderer renderer) {
		renderThread = new RenderThread(this, renderer);
		renderThread.start();
	}
	
	public RenderThread getRenderThread()
	{
		return renderThread;
	}

	boolean renderRequested = false;

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		renderThread.onSurfaceCreated();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (renderThread != null) {
			renderThread.onSurfaceDestroyed();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (renderThread != null) {
			renderThread.onSizeChanged(width, height);
		}
	}

	public void onResume() {
		if (renderThread != null) {
			renderThread.onResume();
		}
	}

	public void onPause() {
		if (renderThread != null) {
			renderThread.onPause();
		}
	}
	
	@Override
	public void onWindowFocusChanged (boolean hasWindowFocus)
	{
		super.onWindowFocusChanged(hasWindowFocus);
		if( renderThread != null ) {
			renderThread.onWindowFocusChanged(hasWindowFocus);
		}
	}

	public void queueEvent(Runnable runnable) {
		renderThread.queueEvent(runnable);
	}
	
	@Override
	protected void onDetachedFromWindow() {
		app.input.FileHandles.logInfo("onDetachedFromWindow():");

		super.onDetachedFromWindow();
		renderThread.stopThread();
	}

}
