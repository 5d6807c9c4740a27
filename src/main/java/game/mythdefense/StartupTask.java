/*
 * Runs the owner's pending work on an AsyncTask background thread, then sets its loaded flag and
 * reports 0.
 */
package game.mythdefense;

import android.os.AsyncTask;

class StartupTask extends AsyncTask {
  final NetworkThread owner;

  @Override
  protected Object doInBackground(Object... args) {
    return runStartup((String[]) args);
  }

  StartupTask(NetworkThread owner) {
    this.owner = owner;
  }

  protected Integer runStartup(String... args) {
    owner.processPending();
    owner.loaded = true;
    return 0;
  }
}
