/*
 * Positive button of the dialog GameSurface shows for message 5. It asks the worker to load and
 * shows a non-cancelable progress dialog, stored in GameController.loadingDialog so later messages
 * can dismiss it.
 */
package game.engine;

import android.app.ProgressDialog;
import android.content.DialogInterface;

import game.mythdefense.GameController;
import game.mythdefense.Localization;

class ConfirmStartListener implements DialogInterface.OnClickListener {
	final GameSurface owner;

	public void onClick(DialogInterface dialog, int which) {
		// isNetworkOk is left set here, so touches stay blocked until another path, such as
		// message 121, clears it.
		GameController.worker.requestLoad();

		if (GameController.activity != null) {
			GameController.loadingDialog = ProgressDialog
					.show(GameController.activity, "",
							Localization.getString(355), false, false);
		}
	}

	ConfirmStartListener(GameSurface sur) {
		this.owner = sur;
	}
}
