/*
 * Forwards every message to GameSurface.dispatchMessage on the looper of the thread that
 * constructed the surface.
 */
package game.engine;

import android.os.Handler;
import android.os.Message;

class MessageHandler extends Handler {
	
	final GameSurface owner;

	MessageHandler(GameSurface sur) {
		this.owner = sur;
	}

	public void handleMessage(Message message) {
		owner.dispatchMessage(message);
	}
}
