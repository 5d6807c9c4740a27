/*
 * Positive button of the kind 2 text-entry dialog. It resumes the renderer, then dispatches the
 * request's code with the field's current text, which NameLimitWatcher has already cut to 12
 * characters and stripped of '^'.
 */
package game.engine;

import android.content.DialogInterface;
import android.widget.EditText;

import game.mythdefense.GameController;

class TextEntryListener implements DialogInterface.OnClickListener {
	/**
	 * GameSurface passes the request's code here; the optional negative button dispatches code2
	 * instead.
	 */
	private final int action;
	private final EditText entry;
	final GameSurface owner;

	TextEntryListener(GameSurface sur, int action, EditText entry) {
		this.owner = sur;
		this.action = action;
		this.entry = entry;
	}

	public void onClick(DialogInterface dialog, int which) {
		if (GameController.world != null
				&& GameController.world.getRenderer() != null) {
			GameController.world.getRenderer().resumeGame();
		}

		if (GameController.world != null
				&& GameController.world.getRenderer() != null) {
			GameController.world.getRenderer().dispatchCommand(this.action,
					this.entry.getText().toString());
		}

		GameController.isNetworkOk = false;
	}

}
