/*
 * Runnable that shows the Chartboost interstitial cached as "Main Menu" by LoadingScene.
 */
package game.mythdefense;

import com.chartboost.sdk.Chartboost;

class MenuAdTask implements Runnable {
	final MainMenuScreen screen;

	MenuAdTask(MainMenuScreen screen) {
		this.screen = screen;
	}

	@Override
	public void run() {
		Chartboost.showInterstitial("Main Menu");
	}
}
