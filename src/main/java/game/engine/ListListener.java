package game.engine;

/**
 * Callbacks for list owners. itemIndex identifies the item concerned by the touch.
 */
public interface ListListener {
	void onUpdate(float dt);
	int onTouch(int event, float x, float y, int itemIndex);
	void onItemVisible(int index, boolean visible);
	void onItemClick(int index);
	void onFocusChanged(boolean focused);
	void onInit();
	void onPause();
	void onRelease();
}
