/*
 * Computes a UI scale from the screen height, creates the game's shared systems, then registers
 * the screens and opens the first one. start runs configureDisplay before registering anything, so
 * those systems exist before any screen is made. isStarted returns the flag that start sets.
 */
package game.mythdefense;

import game.engine.RenderContext;

public class GameInitializer {
	private boolean started = false;

	private void configureDisplay() {

		RenderContext.scale = 1.0f;
		// Ratio to a 480-pixel height, e.g. a height of 720 gives 1.5.
		RenderContext.scale = RenderContext.screenHeight / 480f;
		// Ratios strictly between 1.0 and 1.25 stay unscaled, so 560 gives 1.17 and is reset to
		// 1.0. Exactly 1.25 is not caught here and is damped below to 1.15.
		if(RenderContext.scale > 1.0 && RenderContext.scale < 1.25) {
			RenderContext.scale = 1.0f;
		}

		if(RenderContext.scale > 1.0f) {
			// Keeps 60% of the growth past 1.0, so 1.5 becomes 1.3. A ratio of 3.0 becomes 2.2 and
			// is then capped at 2.0.
			RenderContext.scale = (RenderContext.scale - 1.0f) * 0.6f + 1.0f;
		}

		if(RenderContext.scale > 2.0f) {
			RenderContext.scale = 2.0f;
		}

		UpgradeData.loadFromSave();
		MapGenerator.reloadMap();
		DataTable.load();
		String fontPath = Localization.localize("fonts/mainfont.ttf");
		InformerScreen.instance.setupPanels(fontPath, fontPath);
		GameMap.create();
		TowerGrid.init();
		MonsterManager.createInstance();
		ParticleSystem.init();
		GemTray.create();
		SpellQueue.initialize();

	}

	public boolean isStarted() {
		return started;
	}

	public void start() {

		configureDisplay();

		// Debug start registers only screen 2, seeds the selected profile and the stage, and goes
		// there through transitionTo instead of changeScreen.
		if(GameController.isDebug) {
			started = true;

			GameController.profile.getSelectedProfile().words[2] = 1000;
			GameController.profile.getSelectedProfile().words[1] = 1;
			GameController.stage = 0;
			GameController.profile.getState().profileSlot = 0;
			GameController.state.registerScreen((byte) 2, new BattleScreen());

			this.switchScene((byte) 2);
		} else {
			// setup states
			started = true;
			GameController.state.registerScreen((byte) 0, new LoadingScene());
			GameController.state.registerScreen((byte) 1, new MainMenuScreen());
			GameController.state.registerScreen((byte) 2, new BattleScreen());
			GameController.state.registerScreen((byte) 3, new GameScreen());
			GameController.inventory.load();

			// When muted, the selected profile and the upgrade stats are overwritten with fixed
			// values, and screen 3 opens directly instead of screen 0.
			if(GameController.isMuted) {
				GameController.profile.getSelectedProfile().counters[0] = 30;
				GameController.profile.getSelectedProfile().counters[2] = 28;
				GameController.profile.getSelectedProfile().counters[1] = 37;
				GameController.profile.getSelectedProfile().charBuffer[0] = 25;
				GameController.profile.getSelectedProfile().charBuffer[1] = 0;
				GameController.profile.getSelectedProfile().charBuffer[2] = 4;
				GameController.profile.getSelectedProfile().charBuffer[3] = 2;
				GameController.profile.getSelectedProfile().charBuffer[4] = 1;
				GameController.profile.getSelectedProfile().charBuffer[5] = 14;
				GameController.profile.getSelectedProfile().words[2] = 200000;
				UpgradeData.stats[15] = 1;
				UpgradeData.stats[16] = 0;
				UpgradeData.stats[17] = 1;
				GameController.state.changeScreen((byte) 3);
			} else {
				// switch to initial scene
				GameController.state.changeScreen((byte) (0));
			}
		}
	}

	public void switchScene(byte scene) {
		GameController.state.transitionTo(scene);
	}

}
