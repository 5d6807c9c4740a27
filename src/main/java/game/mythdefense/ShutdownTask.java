/*
 * Runnable whose only action is calling GameController.shutdown.
 */
package game.mythdefense;

class ShutdownTask implements Runnable {
	final MainMenuScreen screen;

	ShutdownTask(MainMenuScreen screen) {
		this.screen = screen;
	}

	@Override
	public void run() {
		GameController.shutdown();
	}
}
