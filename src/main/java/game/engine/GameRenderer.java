package game.engine;

import android.content.Context;
import android.view.KeyEvent;
import android.view.SurfaceHolder;

import app.input.InputEvent;
import app.input.InputQueue;
import game.mythdefense.GameController;
import game.mythdefense.GameHooks;

/**
 * Drives the game: SceneRenderer reaches it through GameSurface.getRenderer() on the render
 * thread. Keys and dialog commands go into InputQueue, which each frame hands to the screens.
 */
public class GameRenderer {
	public boolean paused = false;
	public boolean hasFocus = false;
	/** Time of the last frame in milliseconds; 0 starts the timing afresh. */
	public long lastFrame = 0;

	public GameRenderer(SurfaceHolder holder, Context context) {
	}

	/**
	 * One frame: input, tasks and the screen's tick run only while play is not paused; the screen
	 * is drawn every frame. Time steps are in seconds.
	 */
	public void draw() {
		long now = System.currentTimeMillis();
		float dt = lastFrame == 0 ? 0 : (now - lastFrame) / 1000.0f;
		lastFrame = now;
		if (!paused) {
			InputEvent event;
			while ((event = InputQueue.instance.pollEvent()) != null)
				GameController.state.onInput(event);
			// Up to two moves a frame are queued.
			InputQueue.instance.resetMoveCount(0);
			GameController.controller.update(dt);
			GameController.state.tick(dt);
			GameController.progress = dt;
		}
		GameController.state.update();
	}

	/**
	 * The first real size starts the initializer, which scales everything to the screen. Slot 0
	 * holds the default texture before the initializer loads any, as every screen load keeps it.
	 */
	public void onResize(int w, int h) {
		if (w > 0 && h > 0 && !GameController.initializer.isStarted()) {
			RenderContext.resources.reset();
			GameHooks.startCore();
		}
	}

	/**
	 * Nothing to do: GameSurface.onSurfaceCreated, called just before, restarts the frame timing.
	 */
	public void onContextCreated() {
	}

	// Key down is event type 9 and key up type 8, with the key code as pointerId.
	public boolean handleKeyDown(int keyCode, KeyEvent event) {
		return InputQueue.instance.onKeyEvent(keyCode, event, 9);
	}

	public boolean handleKeyUp(int keyCode, KeyEvent event) {
		return InputQueue.instance.onKeyEvent(keyCode, event, 8);
	}

	public boolean isMenuShowing() {
		return GameSurface.menuState != 0;
	}

	public void pauseGame() {
		paused = true;
	}

	public void resumeGame() {
		paused = false;
	}

	/**
	 * A dialog's answer reaches the current screen as event type 14 with the code as pointerId; a
	 * typed text is then taken with InputQueue.takeCommittedText().
	 */
	public void dispatchCommand(int code, String text) {
		InputQueue.instance.setText(text, code);
	}
}
