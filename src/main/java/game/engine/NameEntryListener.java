/*
 * Positive button of the kind 3 name dialog. It resumes play, unblocks input, and gives the worker
 * a cleaned copy of the typed name.
 */
package game.engine;

import android.content.DialogInterface;
import android.widget.EditText;

import game.mythdefense.GameController;

class NameEntryListener implements DialogInterface.OnClickListener {
	private final EditText entry;
	final GameSurface owner;

	NameEntryListener(GameSurface sur, EditText entry) {
		this.owner = sur;
		this.entry = entry;
	}

	public void onClick(DialogInterface dialog, int which) {
		if (GameController.world != null
				&& GameController.world.getRenderer() != null) {
			GameController.world.getRenderer().resumeGame();
		}

		GameController.isNetworkOk = false;
		String finalName = "";
		String value = this.entry.getText().toString();

		// Keeps only letters and the digits 1 to 9 and upper-cases lower-case letters; '0', spaces
		// and symbols are dropped, so "ab-0Z9" becomes "ABZ9".
		for (int i = 0; i < value.length(); i++) {
			char ch = value.charAt(i);
			if ((ch >= 'a') && (ch <= 'z'))
				finalName = finalName + Character.toUpperCase(ch);
			else if (((ch >= 'A') && (ch <= 'Z')) || ((ch >= '1') && (ch <= '9')))
				finalName = finalName + ch;
		}

		// Capped at 16 characters, the same limit NameFilterWatcher applies while typing; an entry
		// with no valid characters yields an empty name.
		if (finalName.length() > 16) {
			finalName = finalName.substring(0, 16);
		}

		GameController.worker.setUserName(finalName);
	}
}
