/*
 * Callbacks driven by the render thread; GL mode passes a GL10 and a null canvas, and canvas mode
 * passes a null GL.
 */
package game.engine;

import android.graphics.Canvas;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public interface Renderer
{
    void release(GL10 gl);
    
    void onSurfaceChanged(GL10 gl, int width, int height);
    
    void drawFrame(GL10 gl, Canvas canvas);
    
    void onSurfaceCreated(GL10 gl, EGLConfig config);
}
