/*
 * Reacts to each ResultListener outcome by closing the loading dialog and posting a code to the
 * activity's UI handler. It then sets a state and a dialog through GameController.state and
 * EngineUtils. Every callback does nothing once the activity is null or finishing, and every
 * callback sends an offline device to state 70 with dialog kind 10. This class uses setActive and
 * restartIntro where the other reply handlers use showResult and startTimer.
 */
package game.mythdefense;

import game.engine.EngineUtils;
import alrorio.tools.ResultListener;

public class ReplyHandler1 implements ResultListener {
	/**
	 * onFailure ignores errorCode. Connected or not, it posts 70, sets state 70 and shows dialog
	 * kind 10.
	 */
	@Override
	public void onFailure(int errorCode) {
		if(GameController.activity != null && !GameController.activity.isFinishing()) {

			if(GameController.loadingDialog != null) {
				GameController.loadingDialog.dismiss();
				GameController.loadingDialog = null;
			}

			GameController.activity.uiHandler.sendEmptyMessage(70);

			if(!EngineUtils.isConnected(GameController.activity)) {
				GameController.state.setActive(70);
				EngineUtils.showDialog(StringDecoder.getString(1), 10);
			} else {
				GameController.state.setActive(70);
				EngineUtils.showDialog(StringDecoder.getString(1), 10);
			}
		}
	}

	/**
	 * onRetry posts 65 first. Offline, it falls to state 70 and records 65 after the dialog.
	 * Online, it sets 65 with dialog kind 0 and records nothing.
	 */
	@Override
	public void onRetry(int code) {
		if(GameController.activity != null && !GameController.activity.isFinishing()) {

			if(GameController.loadingDialog != null) {
				GameController.loadingDialog.dismiss();
				GameController.loadingDialog = null;
			}

			GameController.activity.uiHandler.sendEmptyMessage(65);

			if(!EngineUtils.isConnected(GameController.activity)) {
				GameController.state.setActive(70);
				EngineUtils.showDialog(StringDecoder.getString(1), 10);
				EngineUtils.recordResult((byte) 65);
			} else {
				GameController.state.setActive(65);
				EngineUtils.showDialog(StringDecoder.getString(1), 0);
			}
		}
	}

	@Override
	public void onSuccessWithCode(int code) {
		if(GameController.activity != null && !GameController.activity.isFinishing()) {

			if(GameController.loadingDialog != null) {
				GameController.loadingDialog.dismiss();
				GameController.loadingDialog = null;
			}

			GameController.activity.uiHandler.sendEmptyMessage(66);

			// The result is recorded before the connectivity check, so 66 is stored even when the
			// offline branch follows.
			EngineUtils.recordResult((byte) 66);
			if(!EngineUtils.isConnected(GameController.activity)) {
				GameController.state.setActive(70);
				EngineUtils.showDialog(StringDecoder.getString(1), 10);
			} else if(GameController.world != null && EngineUtils.isBusy()) {
				// When a world is present and EngineUtils is busy, no dialog is shown and
				// restartIntro gets 60 instead.
				GameController.state.restartIntro((float) 60);
			} else {
				GameController.state.setActive(66);
				// Code 5553 selects dialog kind 3 and any other code selects kind 2. The code
				// itself is passed along either way.
				if(code == 5553) {
					EngineUtils.showDialogWithCode(StringDecoder.getString(1), 3, code);
				} else {
					EngineUtils.showDialogWithCode(StringDecoder.getString(1), 2, code);
				}
			}
		}
	}

	@Override
	public void onCompleteDefault(int code) {

		if(GameController.activity != null && !GameController.activity.isFinishing()) {

			if(GameController.loadingDialog != null) {
				GameController.loadingDialog.dismiss();
				GameController.loadingDialog = null;
			}

			GameController.activity.uiHandler.sendEmptyMessage(69);

			EngineUtils.recordResult((byte) 69);
			if(!EngineUtils.isConnected(GameController.activity)) {
				GameController.state.setActive(70);
				EngineUtils.showDialog(StringDecoder.getString(1), 10);
			} else if(GameController.world != null && EngineUtils.isBusy()) {
				GameController.state.restartIntro((float) 60);
			} else {
				GameController.state.setActive(69);
				EngineUtils.showDialog(StringDecoder.getString(1), 1);
			}

		}
	}
}
