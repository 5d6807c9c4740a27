/*
 * Gives code an Android Canvas whose bitmap also backs a texture and a sprite, so that what is
 * drawn on it can be shown through the sprite pool. resize creates or reuses the bitmap, texture
 * and sprite. Drawing goes to getCanvas, uploadTexture pushes the pixels to the texture, and flush
 * draws the sprite. release drops the texture and the sprite together.
 */
package game.engine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;

public class OffscreenCanvas {
	private int width = 0;
	private int height = 0;
	private Bitmap bitmap = null;
	private Canvas canvas = null;
	private Paint paint = null;
	
	private int textureId = -1;
	private int spriteId = -1;

	/**
	 * The fields keep the requested size while the locals become the bitmap size. In OpenGL mode a
	 * 300x200 request gives a 512x256 bitmap, and the sprite region still covers only 300x200.
	 */
	public void resize(int width, int height, boolean transparency, float scale) {
						
		this.width = width;
		this.height = height;
		
		// OpenGL textures are backed by power-of-two bitmaps.
		if (RenderContext.renderMode == RenderContext.MODE_OPENGL) {
			width = TextureMath.nextPowerOfTwo((float) width);
			height = TextureMath.nextPowerOfTwo((float) height);		
		}
		
		Bitmap.Config config = Bitmap.Config.RGB_565;
		if (transparency)
			config = Bitmap.Config.ARGB_8888;
		
		// Resources are rebuilt only when the size or pixel format changes. A reused bitmap is
		// still cleared, and its region and blend mode are set again below.
		if  ((bitmap == null) || (bitmap.getWidth() != width) || (bitmap.getHeight() != height) || (bitmap.getConfig() != config)) {

			release();
			
			bitmap = Bitmap.createBitmap(width, height, config);
			canvas = new Canvas(bitmap);
			textureId = RenderContext.resources.addBitmapTexture(bitmap, false);
			RenderContext.resources.setTextureSource(this.textureId, this);
			spriteId = SpritePool.allocate();
			paint = new Paint();
			paint.setXfermode(null);
			paint.setAntiAlias(true);
			paint.setStyle(Paint.Style.FILL);	
		}
		
		SpritePool.setRegion(spriteId, textureId, 0, 0, this.width, this.height, 1, 1, scale);
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.SRC);
        if (transparency)
        	SpritePool.blendMode[spriteId] = SceneRenderer.BLEND_INVERT;
        else
        	SpritePool.blendMode[spriteId] = SceneRenderer.BLEND_ALPHA;
	}
	
	public void release() {
		bitmap = null;
		SpritePool.free(spriteId);
		spriteId = -1;

		if (textureId != -1) {
			RenderContext.resources.setTextureSource(textureId, null);
			RenderContext.resources.release(textureId);
			textureId = -1;
		}

		paint = null;
		canvas = null;
	}

	public void flush() {
		SpritePool.draw(spriteId);
	}
	
	public int getSpriteId() {
		return spriteId;
	}

	public Canvas getCanvas() {
		return canvas;
	}
	
	public int getTextureId() {
		return textureId;
	}

	public void uploadTexture() {
		RenderContext.resources.replaceBitmap(textureId, bitmap);
	}
	
	/**
	 * SRC mode writes the transparent pixels instead of blending them over the old ones, so
	 * earlier content is erased.
	 */
	public void clearCanvas() {
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.SRC);	        	    					
	}


	public Bitmap getBitmap() {
		return bitmap;
	}

}
