/*
 * Handles the negative button of a GameSurface kind 0 dialog. It resumes the renderer, dispatches
 * the stored command code, then clears GameController.isNetworkOk so touch and back-key input
 * reach the game again.
 */
package game.engine;

import android.content.DialogInterface;

import game.mythdefense.GameController;

class ActionNegativeListener implements DialogInterface.OnClickListener {
	/**
	 * Command passed to dispatchCommand; GameSurface supplies the request's code2 here.
	 */
	private final int choice;
	final GameSurface owner;

	ActionNegativeListener(GameSurface sur, int choice) {
		this.owner = sur;
		this.choice = choice;
	}

	public void onClick(DialogInterface dialog, int which) {
		if (GameController.world != null
				&& GameController.world.getRenderer() != null) {
			GameController.world.getRenderer().resumeGame();
		}

		if (GameController.world != null
				&& GameController.world.getRenderer() != null) {
			GameController.world.getRenderer().dispatchCommand(this.choice,
					null);
		}

		GameController.isNetworkOk = false;
	}
}
