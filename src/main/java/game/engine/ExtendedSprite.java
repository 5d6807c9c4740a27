/*
 * Adds scalar motion, fade and lifetime fields to a sprite group, plus per-sprite arrays sized
 * when allocate runs.
 */
package game.engine;

public class ExtendedSprite extends SpriteGroup {

	public int layer = 0;
	public float velX = 0.0f;
	public float velY = 0.0f;
	public float accelX = 0.0f;
	public float accelY = 0.0f;
	public float rotSpeed = 0.0f;
	public float scaleSpeed = 0.0f;
	public float fadeSpeed = 0.0f;
	public float lifetime = 0.0f;
	public float age = 0.0f;
	public float drag = 0.0f;
	public float baseScale = 1.0f;
	public boolean looping = true;
	public boolean finished = false;
	public float[] xsExt = null;
	public float[] ysExt = null;
	public float[] zsExt = null;
	public float[] alphas = null;
	public float[] tints = null;
	
	private boolean paused = true;
	private boolean hidden = true;
	
	@Override
	public void allocate(int maxSprites) {		
		super.allocate(maxSprites);
		// super.allocate must run first, because it sets count to maxSprites, which sizes these
		// arrays.
		xsExt = new float[count];
		ysExt = new float[count];
		zsExt = new float[count];
		alphas = new float[count];
		tints = new float[count];
		// Rebuilds the group matrix from position, scale and rotation, but only when renderMode is
		// 1.
		applyTransform();
	}
}
