package game.engine;

import android.content.DialogInterface;

import game.mythdefense.GameController;

class ClearSpeedListener implements DialogInterface.OnClickListener {
	final GameSurface owner;

	ClearSpeedListener(GameSurface sur) {
		this.owner = sur;
	}

	/**
	 * Resumes play and resets stage to 0. The intro is restarted with -4.5 only when a state
	 * exists, then input is unblocked.
	 */
	public void onClick(DialogInterface paramDialogInterface, int paramInt) {
		if (GameController.world != null
				&& GameController.world.getRenderer() != null) {
			GameController.world.getRenderer().resumeGame();
		}

		GameController.stage = 0;

		if (GameController.state != null) {
			GameController.state.restartIntro(-4.5F);
		}

		GameController.isNetworkOk = false;
	}
}
