package game.engine;

import android.content.DialogInterface;

import game.mythdefense.GameController;

class ResetQuitListener implements DialogInterface.OnClickListener {
	final GameSurface owner;

	ResetQuitListener(GameSurface sur) {
		this.owner = sur;
	}

	/**
	 * Same shutdown as kind 6 codes 0 and 2: active flag off when a screen exists, save, stop the
	 * loop, wait, then finish.
	 */
	public void onClick(DialogInterface paramDialogInterface, int paramInt) {
		if (GameController.screen != null) {
			GameController.profile.getState().active = false;
		}

		GameController.profile.saveSelected();

		if (GameController.world != null) {
			GameController.world.endGameLoop();
		}

		GameController.waitForWorker();

		if (GameController.activity != null) {
			GameController.activity.finish();
		}

		GameController.isNetworkOk = false;
	}
}
