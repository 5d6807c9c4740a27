/*
 * Owns up to four screen layers, switches between them and drives the current one each frame.
 * changeScreen unloads the old layer and marks the new one for entering, which happens on the next
 * tick or at once if the renderer is not ready. tick advances the layer, the overlay session, the
 * timer and the inventory. update renders the layer and the overlay and runs a one-time startup
 * step once the intro timer passes 5. A transition watchdog in tick aborts the game when it runs
 * past 120 after being armed by resetTransition.
 */
package game.engine;

import app.input.InputEvent;
import app.input.InputQueue;
import game.mythdefense.GameController;
import game.mythdefense.NewsBanner;

public class ScreenManager {
	
	/**
	 * Names used to build the level file path, indexed by screen number.
	 */
	private static final String[] levelNames = { "loading", "menu", "cardinal", "help" };
	private NewsBanner timer = new NewsBanner();
	private byte currentIndex = -1;
	private float introTimer = 0;
	/**
	 * Watchdog counter; 1000 or more disables it, and resetTransition arms it from 0.
	 */
	private float transitionTimer = 0;
	private boolean active = true;
	private boolean pending = false;
	private boolean needsEnter = false;
	/**
	 * Overlay session in the stage, whose values are read at offset sessionId times 4.
	 */
	int sessionId = -1;
	private SpriteLayer[] screens = new SpriteLayer[4];
	
	public ScreenManager() {
		// Starts the intro timer below zero by a random amount, so the startup step in update
		// fires after a varying delay.
		introTimer = -15 - TextureMath.randomInt(40);
		sessionId = RenderContext.stage.allocate();
	}
	
	public int resetTransition() {
		transitionTimer = 0;
		return 0;
	}
	public void setActive(int v) {
		// active becomes true only for v equal to 70; any call also disables the watchdog.
		active = (v + 34) == 104;
		transitionTimer = 1000;
	}
	public void restartIntro(float v) {
		transitionTimer = 1000;
		introTimer = -v;
	}
	public byte getCurrentIndex() {
		return currentIndex;
	}
	public NewsBanner getTimer() {
		return timer;
	}

	public void update() {
		if (currentIndex >= 0) {
			if (active && screens[currentIndex] != null && screens[currentIndex].isLoaded()) {
				screens[currentIndex].runCommands();
			}
			else RenderContext.renderer.clearScreen(0);
			if (sessionId != -1 && (pending || RenderContext.stage.values[(sessionId << 2) + 0] >= 0)) {
				RenderContext.renderer.drawOverlay(RenderContext.stage.values[(sessionId << 2) + 0]);
				GameController.dispatchEvents();
				pending = RenderContext.stage.isRunning(sessionId);
			}
			GameController.inventory.hide();
			
			// Grows by 0.05 per update. After passing 5 with an activity present, it jumps to 1000
			// so the startup sequence runs once.
			if (introTimer < 1000) {
				introTimer += 0.05f;
				if (introTimer > 5) {
					if (GameController.activity != null) {
						introTimer = 1000;
						GameUtils.prepare();
						if (!GameUtils.isReady()) GameUtils.initialize();
						GameUtils.setState((byte)0);
					}
				}
			}
		}
	}
	public void tick(float t) {
		if (currentIndex >= 0) {
			if (transitionTimer < 1000) {
				transitionTimer += t;
				// Time since the watchdog was armed passed 120 without being disabled, so the
				// state is reported and the game aborted.
				if (transitionTimer > 120) {
					GameUtils.report("MSGE" + GameUtils.describe());
					GameUtils.abort();
				}
			}
			
			if (active) {
				if (needsEnter) enterScreen();
				if (screens[currentIndex] != null && screens[currentIndex].isLoaded()) {
					screens[currentIndex].update(t);
				}
				if (sessionId != -1 && RenderContext.stage.isRunning(sessionId)) RenderContext.stage.update(sessionId, t);
				timer.update(t);
				
				GameController.listener.onUpdate(t);
				int n = GameController.inventory.update(t);
				// A non-negative result from the inventory is forwarded to the input queue as
				// event type 12.
				if (n != -1) InputQueue.instance.addEvent(12, n);
			}
		}
	}
	public void onInput(InputEvent p) {
		// The inventory gets the input first when visible; the screen sees it only if the
		// inventory is hidden or did not handle it.
		if (currentIndex >= 0 && (!GameController.inventory.isVisible() || !GameController.inventory.handleTouch(p))) {
			if (screens[currentIndex] != null && screens[currentIndex].isLoaded() && screens[currentIndex].active) {
				screens[currentIndex].dispatchEvent(p);
			}
		}
	}
	public void pause() {
		if (currentIndex >= 0 && screens[currentIndex] != null && screens[currentIndex].isLoaded()) {
			screens[currentIndex].flushEvents();
		}
	}

	public void registerScreen(byte n, SpriteLayer l) {
		// Ignores out-of-range numbers, occupied slots and a layer already registered under
		// another number.
		if (n >= screens.length || screens[n] != null) return;
		for (int i = 0; i < screens.length; i++) {
			if (screens[i] == l) return;
		}
		screens[n] = l;
	}
	public void changeScreen(byte n) {
		if (n >= screens.length || screens[n] == null) return;
		GameController.controller.clear();
		if (currentIndex >= 0 && screens[currentIndex] != null) screens[currentIndex].unload();
		GameController.collectGarbage();
		currentIndex = n;
		// entering is deferred to the next tick once the renderer is drawing
		if (RenderContext.renderer.isReady()) {
			needsEnter = true;
		}
		else {
			enterScreen();
		}
	}
	/**
	 * Loads the current layer, drops queued input left over from the old screen, then signals the
	 * layer and resets the controller timers.
	 */
	private void enterScreen() {
		needsEnter = false;
		long t = System.currentTimeMillis();
		loadScreen(currentIndex);
		InputQueue.instance.clear();
		screens[currentIndex].onReady();
		t = System.currentTimeMillis() - t;
		GameController.resetTimers();
	}
	public void transitionTo(final byte n) {
		if (n >= screens.length || screens[n] == null) return;
		// Tweens the overlay in over 0.35, then switches screens after 0.45, once the overlay
		// covers the view, and tweens it back out.
		RenderContext.stage.setTween(sessionId, 0,0,0, 0,0);
		RenderContext.stage.setTween(sessionId, 0.35f,1,0, 0,0);
		GameController.controller.schedule(this, new Runnable() {
			@Override
			public void run() {
				GameController.isTimeout = true;
				changeScreen(n);
				RenderContext.stage.setTween(sessionId, 0,1,0, 0,0);
				RenderContext.stage.setTween(sessionId, 0.35f,0,0, 0,0);
				GameController.isTimeout = false;
			}
		}, 0.45f);
	}
	public SpriteLayer getScreen(byte n) {
		return screens[n];
	}
	public void loadScreen(byte n) {
		if (n >= screens.length || screens[n] == null || screens[n].isLoaded()) return;
		String t = "xml/levels/" + levelNames[n] + ".tree";
		screens[n].load(t);
	}
	public void setPaused(boolean status) {
		if (currentIndex >= 0 && screens[currentIndex] != null && screens[currentIndex].isLoaded()) {
			screens[currentIndex].setPaused(status);
		}
	}
}
