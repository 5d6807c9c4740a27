/*
 * Optional negative button of a GameSurface kind 2 text dialog, added only when optionCount
 * exceeds 1. It resumes the renderer and dispatches code2 with null text, unlike
 * TextEntryListener, which sends the typed text.
 */
package game.engine;

import android.content.DialogInterface;

import game.mythdefense.GameController;

class EntryNegativeListener implements DialogInterface.OnClickListener {
	private final int choice;
	final GameSurface owner;

	EntryNegativeListener(GameSurface sur, int choice) {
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
