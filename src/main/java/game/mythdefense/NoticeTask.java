/*
 * Runnable that shows StringDecoder string 64 as an engine notice, passing -1.
 */
package game.mythdefense;

import game.engine.EngineUtils;

class NoticeTask implements Runnable {
	final MainMenuScreen screen;

	NoticeTask(MainMenuScreen screen) {
		this.screen = screen;
	}

	@Override
	public void run() {
		EngineUtils.showNotice(StringDecoder.getString(64), -1);
	}
}
