/*
 * Negative button of a GameSurface kind 4 dialog whose code is nonzero. Where the positive
 * ResetExitListener saves and finishes the activity, this one keeps the game running and only
 * writes the worker's progress and done fields.
 */
package game.engine;

import android.content.DialogInterface;

import game.mythdefense.GameController;

class DefaultsListener implements DialogInterface.OnClickListener {
    final GameSurface owner;

    /**
     * Resumes play, sets the worker's progress to 31 with done set, then unblocks input.
     */
    public void onClick(DialogInterface dialog, int which) {
        if ((GameController.world != null)
                && (GameController.world.getRenderer() != null)) {
            GameController.world.getRenderer().resumeGame();
        }

        GameController.worker.progress = 31.0F;
        GameController.worker.done = true;

        GameController.isNetworkOk = false;
    }

    DefaultsListener(GameSurface sur) {
        this.owner = sur;
    }
}
