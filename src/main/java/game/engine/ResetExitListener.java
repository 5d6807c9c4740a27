/*
 * Positive button of the kind 4 dialog with a nonzero code. It saves the selected profile, stops
 * the game loop, waits for the worker and finishes the activity, the same shutdown kind 4 code 0
 * runs before showing its dialog.
 */
package game.engine;

import android.content.DialogInterface;

import game.mythdefense.GameController;

class ResetExitListener implements DialogInterface.OnClickListener {
	final GameSurface owner;

	ResetExitListener(GameSurface sur) {
		this.owner = sur;
	}

	public void onClick(DialogInterface dialog, int which) {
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
