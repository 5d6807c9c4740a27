package game.mythdefense;

class ProfileRestoreTask implements Runnable {
	final MainMenuScreen screen;

	ProfileRestoreTask(MainMenuScreen screen) {
		this.screen = screen;
	}

	@Override
	public void run() {
		// An unsupported state and a failed load both set the pending flag before the name
		// dialog is shown.
		if(!GameController.isSupported()) {
			this.screen.nameDialogPending = true;
			this.screen.showNoNameDialog();
		} else if(GameController.isGameOver) {
			GameController.world.handler.sendEmptyMessage(5);
		} else {
			// Only a passing load clears bits 0x1 and 0x2 of value 9 on both entries before
			// one of them is picked.
			boolean validTower = GameController.profile.load(true);
			if(validTower) {
				GameController.profile.getProfile(0).words[9] &= ~0x1;
				GameController.profile.getProfile(0).words[9] &= ~0x2;
				GameController.profile.getProfile(1).words[9] &= ~0x1;
				GameController.profile.getProfile(1).words[9] &= ~0x2;

				this.screen.resultPending = false;
				// The pick is stored as the current selection, then applied through setSlot before
				// the screen refreshes.
				GameController.profile.getState().profileSlot = GameController.profile.compareProfiles(GameController.profile.getProfile(0),
						GameController.profile.getProfile(1));
				GameController.profile.setSlot(GameController.profile.getState().profileSlot);
				this.screen.refreshStats();
				this.screen.updateLayout();
				this.screen.resetEvents();
				this.screen.refreshCounters();
				this.screen.performAction(-1);
				this.screen.updateButtons();

				GameController.profile.saveCurrent();
				GameController.profile.saveSlot(0);
				GameController.profile.saveSlot(1);
			} else {
				this.screen.nameDialogPending = true;
				this.screen.showNoNameDialog();
			}
		}
	}
}
