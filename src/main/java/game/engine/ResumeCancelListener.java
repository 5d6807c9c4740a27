/*
 * Negative button of the message 5 dialog. Instead of ConfirmStartListener's load, it resumes the
 * renderer, dispatches command 5000 to it, then unblocks input.
 */
package game.engine;

import android.content.DialogInterface;

import game.mythdefense.GameController;

class ResumeCancelListener implements DialogInterface.OnClickListener {
	final GameSurface owner;

	ResumeCancelListener(GameSurface sur) {
		this.owner = sur;
	}

	public void onClick(DialogInterface dialog, int which) {
		if (GameController.world != null
				&& GameController.world.getRenderer() != null) {
			GameController.world.getRenderer().resumeGame();
		}

		if (GameController.world != null
				&& GameController.world.getRenderer() != null) {
			GameController.world.getRenderer().dispatchCommand(5000, null);
		}

		GameController.isNetworkOk = false;
	}
}
