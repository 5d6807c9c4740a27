/*
 * Sole button of the kind 4 dialog with code 0. GameSurface has already saved, stopped the loop
 * and waited for the worker before showing it, so this only finishes the activity.
 */
package game.engine;

import android.content.DialogInterface;

import game.mythdefense.GameController;

class ExitListener implements DialogInterface.OnClickListener {
    final GameSurface owner;

    public void onClick(DialogInterface dialog, int which) {
        if (GameController.activity != null)
            GameController.activity.finish();

        GameController.isNetworkOk = false;
    }

    ExitListener(GameSurface sur) {
        this.owner = sur;
    }
}
