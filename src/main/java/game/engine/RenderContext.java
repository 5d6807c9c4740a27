/*
 * Holds the engine's process-wide state as static fields: the current GL or Canvas target, the
 * renderer, the texture manager, the render mode and the screen sizes. init creates the texture
 * manager and stage and resets the sprite pool, so it must run before code that uses resources.
 */
package game.engine;

import android.graphics.Canvas;

import javax.microedition.khronos.opengles.GL10;

public class RenderContext {
	public static GL10 gl = null;	
	public static SceneRenderer renderer = null;
	public static Canvas canvas = null;
	public static TweenManager stage = null;
	public static TextureManager resources = null;
	
	public static final int MODE_OPENGL = 1;
	public static final int MODE_ANDROID_CANVAS = 2;
	
	public static int renderMode = MODE_OPENGL;
	public static boolean glExtended = false;
	public static boolean filterEnabled = true;
	public static boolean useGlMatrix = true;
	public static int screenWidth = 480;
	public static int screenHeight = 320;
	public static int viewWidth = 480;
	public static int viewHeight = 320;
	public static float scale = 1;
	public static int skipFrames = 0;
	public static int lastMode = 0;
	
	public static void init() {
		resources = new TextureManager();
		SpritePool.reset();
	   	stage = new TweenManager();
	}
}
