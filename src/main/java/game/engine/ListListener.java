/*
 * Callbacks for the per-frame update, focus changes, and playing, pausing, resuming and stopping
 * sounds and music by id.
 */
package game.engine;

/**
 * The game's sound and music player.
 */
public interface ListListener {
	void onUpdate(float dt);
	int playSound(int id, float volume, float pan, int loop);
	void playMusic(int id, boolean enabled);
	void playSound(int id);
	void onFocusChanged(boolean focused);
	void pauseAll();
	void resumeAll();
	void stopAll();
}
