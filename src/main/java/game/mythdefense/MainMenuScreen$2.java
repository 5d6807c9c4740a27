package game.mythdefense;

class MainMenuScreen$2 implements Runnable {
	final MainMenuScreen screen;

	MainMenuScreen$2(MainMenuScreen screen) {
		this.screen = screen;
	}

	@Override
	public void run() {
		// An unsupported state and a failed validate both set the pending flag before the name
		// dialog is shown.
		if(!GameController.isSupported()) {
			this.screen.nameDialogPending = true;
			this.screen.showNoNameDialog();
		} else if(GameController.isGameOver) {
			GameController.world.handler.sendEmptyMessage(5);
		} else {
			// Only a passing validate clears bits 0x1 and 0x2 of value 9 on both entries before
			// one of them is picked.
			boolean validTower = GameController.profile.validate(true);
			if(validTower) {
				GameController.profile.getEntry(0).values[9] &= ~0x1;
				GameController.profile.getEntry(0).values[9] &= ~0x2;
				GameController.profile.getEntry(1).values[9] &= ~0x1;
				GameController.profile.getEntry(1).values[9] &= ~0x2;

				this.screen.resultPending = false;
				// The pick is stored as the current selection, then applied through select before
				// the screen refreshes.
				GameController.profile.getCurrent().selected = GameController.profile.pickBetween(GameController.profile.getEntry(0),
						GameController.profile.getEntry(1));
				GameController.profile.select(GameController.profile.getCurrent().selected);
				this.screen.refreshStats();
				this.screen.updateLayout();
				this.screen.resetEvents();
				this.screen.refreshCounters();
				this.screen.performAction(-1);
				this.screen.updateButtons();

				GameController.profile.refresh();
				GameController.profile.refreshEntry(0);
				GameController.profile.refreshEntry(1);
			} else {
				this.screen.nameDialogPending = true;
				this.screen.showNoNameDialog();
			}
		}
	}
}
