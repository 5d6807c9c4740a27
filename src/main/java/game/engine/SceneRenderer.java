/*
 * Draws frames through either OpenGL ES 1.x or an Android Canvas, chosen by
 * RenderContext.renderMode, and keeps GL state in step with the surface. Surface callbacks store
 * the current GL or Canvas in RenderContext and hand each frame to the world's renderer, which
 * calls back into clearScreen, setBlend and drawOverlay. The camera offset and scale feed
 * setCamera, whose matrix becomes the GL projection. After a new GL context, registered vertex
 * buffers are rebuilt and textures are reloaded.
 */
package game.engine;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Xfermode;
import android.opengl.Matrix;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11Ext;

import game.mythdefense.GameController;

public class SceneRenderer implements Renderer {
	public Lock lock = new ReentrantLock();
	private boolean ready = false;

	public boolean isReady() {
		return ready;
	}
	
	/**
	 * Shared projection matrix, written by setCamera and loaded by loadProjection.
	 */
	public static float[] matrix = new float[16];
	
	public float offsetX = 0;
	public float offsetY = 0;
	public float scaleX = 1;
	public float scaleY = 1;
	
	/**
	 * A single saved slot for offsetX, offsetY, scaleX and scaleY. A second saveTransform
	 * overwrites the first, so saves do not nest.
	 */
	private float[] transformState = {0, 0, 1, 1};
	
	/**
	 * Only GL needs the projection reloaded; in Canvas mode the offset and scale are just stored.
	 */
	public void refreshProjection() {
		if (RenderContext.renderMode == RenderContext.MODE_OPENGL) {
			loadProjection(RenderContext.gl);
		}
	}
	
	public void saveTransform() {
		transformState[0] = offsetX;
		transformState[1] = offsetY;
		transformState[2] = scaleX;
		transformState[3] = scaleY;
	}
	
	public void restoreTransform() {
		offsetX = transformState[0];
		offsetY = transformState[1];
		scaleX = transformState[2];
		scaleY = transformState[3];
		refreshProjection();
	}
	
	public void resetTransform() {
		offsetX = 0;
		offsetY = 0;
		scaleX = 1;
		scaleY = 1;
		refreshProjection();
	}
	
	/**
	 * Indexed by the blend mode constant: BLEND_ADDITIVE (1) picks SCREEN and BLEND_MULTIPLY (2)
	 * picks MULTIPLY.
	 */
	private static final Xfermode[] xfermodes = new Xfermode[] { 
		new PorterDuffXfermode(PorterDuff.Mode.SRC),
		new PorterDuffXfermode(PorterDuff.Mode.SCREEN),
		new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY) };
	
	@Override
	public void drawFrame(GL10 gl11, Canvas canvas) {
		switch (RenderContext.renderMode) {
		case RenderContext.MODE_ANDROID_CANVAS:
			RenderContext.canvas = canvas;
			if (canvas == null) return;
			break;
		case RenderContext.MODE_OPENGL:
			RenderContext.gl = gl11;
			if (gl11 == null) return;
			break;
		}
		
		GameController.world.getRenderer().draw();
	}

	@Override
	public void onSurfaceChanged(GL10 gl11, int width, int height) {		
		// A zero-sized surface is ignored, and ready stays unchanged.
		if (width == 0 && height == 0) return;
		RenderContext.gl = gl11;
		setViewport(width, height);
		
		GameController.world.getRenderer().onResize(width, height);
		ready = true;
	}
	
	public void setViewport(int width, int height) {
		switch (RenderContext.renderMode) {
		case RenderContext.MODE_OPENGL:
			RenderContext.gl.glViewport(0, 0, width, height);
		    break;
		}
	}

	@Override
	public void onSurfaceCreated(GL10 gl11, EGLConfig config) {
		
		// This is set first because initGl and createBuffers read RenderContext.gl.
		RenderContext.gl = gl11;
		
		synchronized(this) {					
			if (RenderContext.gl instanceof GL11Ext) {
				RenderContext.glExtended = true;	
				Log.w("engine", "gl is instanceof GL11Ext!");
			}	 
			else {
				Log.w("engine", "gl is NOT instanceof GL11Ext!");
			}
		}
		
		// GL state, the sprite mesh and vertex buffers are set up before the world and textures,
		// because objects from the old context are gone. resetTransform runs last and reloads the
		// projection with zero offset and unit scale.
		switch (RenderContext.renderMode) {
		case RenderContext.MODE_OPENGL:
			initGl(gl11);
			SpritePool.initMesh();
			rebuildBuffers();
		    break;
		}
		
		GameController.world.onSurfaceCreated();
		GameController.world.getRenderer().onContextCreated();
		GameController.world.getLoader().reloadTextures();
		setViewport(RenderContext.screenWidth, RenderContext.screenHeight);
		RenderContext.resources.recoverContext();
		resetTransform();
	}
	
	@Override
	public void release(GL10 gl) {
	}
	
	public void clearScreen(int color) {
		switch (RenderContext.renderMode) {
		case RenderContext.MODE_ANDROID_CANVAS:
			// As on GL, alpha is dropped and the clear is opaque, whatever blend the last sprite
			// left on the paint.
			paint.setXfermode(null);
			paint.setColor(color | 0xff000000);
			RenderContext.canvas.drawRect(0, 0, RenderContext.screenWidth, RenderContext.screenHeight, paint);
			break;

		case RenderContext.MODE_OPENGL:
			// Alpha is masked off before shifting because >> keeps the sign bit. For 0x80FF8000
			// the red term would otherwise be negative; after masking, red is 255/255, green
			// 128/255 and blue 0.
			color &= 0xffffff;
			RenderContext.gl.glClearColor((color >> 16) / 255f, ((color >> 8) & 0xff) / 255f, (color & 0xff) / 255f, 1);
		    RenderContext.gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
			break;  
		}
	}
	
	/**
	 * Darkens the whole screen by alpha: 0 leaves the frame as drawn and 1 turns it black.
	 * ScreenManager passes the fader value on each frame, after the screen and before the menu.
	 */
	public void drawOverlay(float alpha) {
		if (alpha <= 0) return;
		switch (RenderContext.renderMode) {
		case RenderContext.MODE_ANDROID_CANVAS:
			paint.setXfermode(null);
			paint.setARGB((int)(alpha * 255), 0, 0, 0);
			RenderContext.canvas.drawRect(0, 0, RenderContext.screenWidth, RenderContext.screenHeight, paint);
			break;

		case RenderContext.MODE_OPENGL:
			// The buffer is allocated once. put fills the eight corner floats of a screen-sized
			// strip, and position(0) rewinds it so glVertexPointer reads from the start and the
			// next frame's put overwrites it.
			if (scratchBuffer == null) {
				scratchBuffer = ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
			}
			scratchBuffer.put(new float[] { 0, 0, RenderContext.screenWidth, 0, 0, RenderContext.screenHeight, RenderContext.screenWidth, RenderContext.screenHeight });
			scratchBuffer.position(0);
			// Texturing is turned off so the strip is drawn in the flat colour. It is turned back
			// on afterwards so later sprite draws see the state initGl set up.
			RenderContext.gl.glDisable(GL10.GL_TEXTURE_2D);
			RenderContext.gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			RenderContext.gl.glMatrixMode(GL10.GL_MODELVIEW);
			RenderContext.gl.glLoadIdentity();
			RenderContext.gl.glEnable(GL10.GL_BLEND);
			RenderContext.gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
			RenderContext.gl.glColor4f(0, 0, 0, alpha);
			RenderContext.gl.glVertexPointer(2, GL10.GL_FLOAT, 0, scratchBuffer);
			RenderContext.gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
			RenderContext.gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			RenderContext.gl.glEnable(GL10.GL_TEXTURE_2D);
			break;
		}
	}

	public void setBlend(int mode, boolean invert, int filter) {
		switch (RenderContext.renderMode) {
		case RenderContext.MODE_ANDROID_CANVAS:
			applyXfermode(mode, invert, filter);
			break;

		case RenderContext.MODE_OPENGL:
			applyGlBlend(mode, invert, filter);
			break;
		}
	}

	private FloatBuffer scratchBuffer = null;
	public static final int BLEND_ALPHA = 0;
	public static final int BLEND_ADDITIVE = 1;
	public static final int BLEND_MULTIPLY = 2;
	public static final int BLEND_INVERT = 3;
	
	public static final int FILTER_POINT_LINEAR = 1;
	public static final int FILTER_LINEAR = 2;
	public static final int FILTER_POINT = 0;
	
	private int blendMode = -1;
	private int filterMode = -1;
	private boolean invertBlend = false;
	
	/**
	 * These three fields record the last request.
	 */
	private void applyGlBlend(int mode, boolean invert, int filter) {
		blendMode = mode;
		filterMode = filter;
		invertBlend = invert;
			
		// With filtering disabled every texture is sampled with nearest filtering.
	    switch (RenderContext.filterEnabled ? filter : FILTER_POINT) {
	        case FILTER_POINT:
		        RenderContext.gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
	        	RenderContext.gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
	        	break;
	        case FILTER_POINT_LINEAR:
	        case FILTER_LINEAR:
		        RenderContext.gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
	        	RenderContext.gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
	        	break;        	
	    }
	
		switch (mode) {
		case BLEND_ALPHA:
			// Without invert, the texel alpha blends with the destination. With invert, blending
			// is off and the source replaces the destination.
			if (!invert) {
			    RenderContext.gl.glEnable(GL10.GL_BLEND);
				RenderContext.gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);	        	    		
			}
			else {
			    RenderContext.gl.glDisable(GL10.GL_BLEND);
				RenderContext.gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ZERO);	        	    		
			}
			break;
		case BLEND_ADDITIVE:
			RenderContext.gl.glEnable(GL10.GL_BLEND); 
	        RenderContext.gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE);
			break;
		case BLEND_MULTIPLY:
			RenderContext.gl.glEnable(GL10.GL_BLEND); 
	        RenderContext.gl.glBlendFunc(GL10.GL_DST_COLOR, GL10.GL_ZERO);
			break;
		case BLEND_INVERT:
		    RenderContext.gl.glEnable(GL10.GL_BLEND); 
		    // With invert, the source colour is added unscaled, as for colour already multiplied
		    // by its alpha; otherwise it is scaled by its alpha.
		    if (invert) {
				RenderContext.gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);	        	    	
		    }
		    else {
				RenderContext.gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		    }
			break;
		// Unknown modes leave the previous blend function in place, although filtering has already
		// been changed above.
		default:
			break;
		}
		
        // MODULATE multiplies each texel by the current colour or colour array.
        RenderContext.gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
	}
	   
	/**
	 * Fixed table of 64 slots holding the buffers to rebuild after a context loss.
	 */
	private VertexBuffer[] buffers = new VertexBuffer[64];
	
	/**
	 * Takes the first empty slot. When all 64 slots are full, the buffer is dropped without notice
	 * and will not be rebuilt. There is no duplicate check, so a buffer allocated twice holds two
	 * slots.
	 */
	public void registerBuffer(VertexBuffer b) {
		int slot = 0;
		while (slot < buffers.length) {
			if (buffers[slot] == null)
				break;
			slot++;
		}
		if (slot == buffers.length) {
			return;
		}
		buffers[slot] = b;
	}
	
	/**
	 * Zeroing the ids first makes createBuffers build new GL buffers from the retained client-side
	 * data, instead of returning early on ids from the old context.
	 */
	private void rebuildBuffers() {
		for (int x = 0; x < buffers.length; x++) {
			if (buffers[x] == null)
				continue;
			buffers[x].invalidate();
			buffers[x].createBuffers();
		}
	}
	
	private void initGl(GL10 gl11) {
        gl11.glDisable(GL10.GL_DITHER);
		gl11.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST); 
		
		gl11.glClearColor (0, 0, 0, 0);
		  
		// Enable Smooth Shading.
		gl11.glShadeModel(GL10.GL_SMOOTH);
		
		gl11.glDisable(GL10.GL_DEPTH_TEST);
		gl11.glDisable(GL10.GL_STENCIL_TEST);
		gl11.glDisable(GL10.GL_LIGHTING);
		gl11.glDisable(GL10.GL_CULL_FACE);
		gl11.glDisable(GL10.GL_COLOR_LOGIC_OP);
		gl11.glDisable(GL10.GL_ALPHA_TEST);
		gl11.glEnable(GL10.GL_BLEND);
        
		gl11.glEnable(GL10.GL_TEXTURE_2D);   
		
		gl11.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
		gl11.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		gl11.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
		gl11.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
		gl11.glEnableClientState(GL10.GL_VERTEX_ARRAY);

		gl11.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
	    gl11.glDisableClientState(GL10.GL_COLOR_ARRAY);
	    
        gl11.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_REPLACE);
		// This later glTexEnvx call overrides the REPLACE set just above, so MODULATE is in
		// effect.
		gl11.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);	
		gl11.glAlphaFunc(GL10.GL_GREATER, 0.0f);
		
		loadProjection(gl11);
	}
	
	public void loadProjection(GL10 gl11) {
		// Centres the camera on the screen: with a 480x320 screen and view, x = 240 and y = 160.
		setCamera(RenderContext.screenWidth / 2, RenderContext.screenHeight / 2, RenderContext.viewWidth, RenderContext.viewHeight);     
		gl11.glMatrixMode(GL10.GL_PROJECTION);
		gl11.glLoadMatrixf(matrix, 0);
	}
	
	public void setCamera(float x, float y, float width, float height) {
        Matrix.setIdentityM(matrix, 0);
		// Scales pixels to clip space with y flipped, so screen y grows downward.
		Matrix.scaleM(matrix, 0, scaleX*2/width, -2*scaleY/height,  1);
   		// Example with width 480, x 240 and offset 0: cx = 0, which becomes 0 * 2 / 480 - 1 = -1,
   		// and cy becomes +1, so pixel (0,0) lands on the top-left corner. Flooring snaps the
   		// offset to whole pixels.
   		float cx = width / 2 - x + offsetX;
   		float cy = height / 2 - y + offsetY;
   		cx = (float)Math.floor(cx) * 2 / width - 1; 
   		cy = -(float)Math.floor(cy) * 2 / height + 1;
   		matrix[12] = cx;
		matrix[13] = cy;
	}
	   
   public Paint getPaint() {
	   return paint;
   }
    
    /**
     * One Paint is shared by all Canvas-mode drawing and exposed through getPaint, so blend and
     * filter settings carry over between calls.
     */
    Paint paint = new Paint();
    
    private void applyXfermode(int mode, boolean invert, int filter) {
    	// Only FILTER_LINEAR turns on bitmap filtering, so FILTER_POINT_LINEAR draws unfiltered on
    	// Canvas although it is linear in GL.
    	paint.setFilterBitmap(filter == FILTER_LINEAR);
    	switch (mode) {
    	case BLEND_ALPHA:
    	// Both modes use the Paint's default source-over blending.
    	case BLEND_INVERT:
    		paint.setXfermode(null);
           	break;
    	case BLEND_ADDITIVE:
    	case BLEND_MULTIPLY:
           	paint.setXfermode(xfermodes[mode]);
           	break;
    	}
    }

	/**
	 * Returns true, and tells the loader, only when the mode actually changes.
	 */
	public boolean setMode(int mode) {
		
		if (RenderContext.renderMode != mode) {
			RenderContext.renderMode = mode;
			GameController.world.getLoader().onRenderModeChanged();
			return true;
		}
		return false;
	}
}
