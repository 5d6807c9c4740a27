/*
 * Builds a per-pixel coverage mask from a bitmap's green channel and answers point queries given
 * in world units, so callers can test a sprite's shape at a position. load or loadFromId must run
 * before sample, because sample reads the stored array.
 */
package game.engine;

import android.graphics.Bitmap;
import android.graphics.Color;

public class AlphaMask {
	private byte[] alphaData = null;
	private int width = 0;
	private int height = 0;
	private float worldWidth = 0;
	private float worldHeight = 0;
	
	public void load(Bitmap bitmap, float worldWidth, float worldHeight) {
		width = bitmap.getWidth();
		height = bitmap.getHeight();
		
		alphaData = new byte[width * height];
		
		// The green channel is halved so it fits in a signed byte.
		for (int dx = 0; dx < width; dx++) {
			for (int dy = 0; dy < height; dy++) {
				alphaData[dx + dy * width] = (byte) (Color.green(bitmap.getPixel(dx, dy)) / 2);				
			}
		}
		
		this.worldHeight = worldHeight;
		this.worldWidth = worldWidth;
	}

	public void loadFromId(int spriteId) {
		int textureId = SpritePool.getTexture(spriteId);
		Bitmap b = RenderContext.resources.getBitmap(textureId);
		if (b == null)
			return;
		
		load(b, SpritePool.getWidth(spriteId), SpritePool.getHeight(spriteId));
	}
	
	public void release() {
		alphaData = null;
	}
	
	/**
	 * Returns 0 outside the world rectangle, otherwise a value from 0 to 127/128. For example,
	 * with width 65 and dx at half of worldWidth, the column is (int)(0.5 * 64) = 32.
	 */
	public float sample(float dx, float dy) {
		if (dx < 0 || dx > worldWidth || dy < 0 || dy > worldHeight) return 0;
		if (worldWidth == 0 || worldHeight == 0) return 0;
		dx = (int)(dx / worldWidth * (width - 1));
		dy = (int)(dy / worldHeight * (height - 1));
		return alphaData[(int)dx + (int)dy * width] / 128f;
	}
}
