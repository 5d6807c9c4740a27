/*
 * Button of the kind 6 dialog for codes 0 and 2. It opens a view intent for the string
 * StringDecoder returns for 11 followed by the request's message, then finishes the activity.
 */
package game.engine;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import game.mythdefense.GameController;
import game.mythdefense.StringDecoder;

class OpenUrlListener implements DialogInterface.OnClickListener {
	private final String url;
	final GameSurface owner;

	OpenUrlListener(GameSurface sur, String url) {
		this.owner = sur;
		this.url = url;
	}

	public void onClick(DialogInterface paramDialogInterface, int paramInt) {
		GameController.isNetworkOk = false;

		// Any failure in building or starting the intent is ignored, and the activity is finished
		// either way.
		try {
			String gameURL = StringDecoder.getString(11);
			String openURL = gameURL + this.url;

			Intent myIntent = new Intent(Intent.ACTION_VIEW);
			myIntent.setData(Uri.parse(openURL));
			GameController.activity.startActivity(myIntent);
		} catch (Exception localException) {
		}

		if (GameController.activity != null)
			GameController.activity.finish();
	}
}
