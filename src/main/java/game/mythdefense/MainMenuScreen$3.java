package game.mythdefense;

import com.chartboost.sdk.Chartboost;

class MainMenuScreen$3 implements Runnable {
	final MainMenuScreen screen;

	MainMenuScreen$3(MainMenuScreen screen) {
		this.screen = screen;
	}

	@Override
	public void run() {
		// Uses the same location name that LoadingScene caches the interstitial under.
		Chartboost.showInterstitial("Main Menu");
	}
}
