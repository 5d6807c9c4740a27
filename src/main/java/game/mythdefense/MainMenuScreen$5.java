package game.mythdefense;

class MainMenuScreen$5 implements Runnable {
	final MainMenuScreen screen;

	MainMenuScreen$5(MainMenuScreen screen) {
		this.screen = screen;
	}

	@Override
	public void run() {
		// Runnable that calls GameController.shutdown when it runs.
		GameController.shutdown();
	}
}
