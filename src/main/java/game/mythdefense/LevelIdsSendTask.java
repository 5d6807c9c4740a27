/*
 * Background task that reads newline-separated ids from a downloaded file and passes each one to
 * AnalyticsTracker.identifyUser, pausing 20 ms between calls.
 */
package game.mythdefense;

import android.os.AsyncTask;
import app.input.FileHandles;
import game.engine.EngineUtils;

class LevelIdsSendTask extends AsyncTask {
	final MainMenuScreen screen;

	LevelIdsSendTask(MainMenuScreen screen) {
		this.screen = screen;
	}

	protected Boolean sendLevelIds(Void... params) {
		byte bytes[] = EngineUtils.readFile("Download/alllvlids.txt", true);
		// A limit of -1 keeps trailing empty entries, so a final newline adds an empty id that is
		// also sent.
		String levelIds[] = new String(bytes).split("\n", -1);
		FileHandles.logInfo(String.format("got %d lvl ids", levelIds.length));

		for(int i = 0; i < levelIds.length; i++) {
			AnalyticsTracker.identifyUser(levelIds[i]);
			try {
				Thread.sleep(20L);
			} catch (InterruptedException e) {
			}
			if(i % 100 == 0) {
				FileHandles.logInfo("sent: " + i);
			}
		}
		return true;
	}

	@Override
	protected Object doInBackground(Object... params) {
		return sendLevelIds((Void[]) params);
	}
}
