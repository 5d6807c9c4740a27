/*
 * List-row widget backed by one SpritePool sprite id, whose position, origin and size it reports
 * for hit tests. A type-1 touch inside it starts a 0.3-second press, shown on frame 1 of
 * multi-frame sprites. update() counts the timer down by the frame time, then restores frame 0 and
 * sets clicked, which consumeClick reads and clears once.
 */
package game.engine;

import app.input.InputEvent;

public class ListItem extends Widget {
	private boolean pressed = false;
	private float pressTimer = 0;
	public boolean clicked = false;
	private int index = -1;
	
	public int slot = 0;
	
	public ListItem(int index) {
		this.index = index;
	}
	
	@Override
	public float getX() {
		return SpritePool.posX[index];
	}

	@Override
	public float getY() {
		return SpritePool.posY[index];
	}

	@Override
	public float getOriginX() {
		return SpritePool.pivotX[index];
	}

	@Override
	public float getOriginY() {
		return SpritePool.pivotY[index];
	}

	@Override
	public float getWidth() {
		return SpritePool.getWidth(index);
	}

	@Override
	public float getHeight() {
		return SpritePool.getHeight(index);
	}
	
	public boolean consumeClick() {
		if (clicked) {
			clicked = false;
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public int getIndex() {
		return index;
	}

	/**
	 * Draws multi-frame sprites whenever visible, and single-frame ones only while pressed.
	 */
	@Override
	public void deactivate() {
		if (visible) {
			if (SpritePool.getFrameCount(index) > 1) {
				SpritePool.draw(index);
			} else if (pressed) {
				SpritePool.draw(index);
			}
		}
	}
	
	public void press() {
		if (!pressed) {
			pressed = true;
			pressTimer = .3f;
			if (SpritePool.getFrameCount(index) > 1) {
				SpritePool.setFrame(index, 1);
			} else {
				SpritePool.setFrame(index, 0);
			}
		}
	}

	@Override
	public void release() {
		SpritePool.free(index);
	}
	
	@Override
	public boolean handleEvent(InputEvent event) {
		if (!visible) { return false; }
		
		// Type 2 passes this test even outside the bounds but falls through the switch; only a new
		// press returns true.
		if (super.handleEvent(event) || event.type == 2) {
			switch (event.type) {
			case 1:
				if (!pressed) {
					pressed = true;
					pressTimer = .3f;
					if (SpritePool.getFrameCount(index) > 1) {
						SpritePool.setFrame(index, 1);
					} else {
						SpritePool.setFrame(index, 0);
					}
					return true;
				}
			}
		}
		return false;
	}
	
	public void update(float dt) {
		SpritePool.advanceTween(index, dt);
		
		if (pressTimer != 0) {
			pressTimer -= dt;
			if (pressTimer <= 0) {
				pressTimer = 0;
				pressed = false;
				SpritePool.setFrame(index, 0);
				clicked = true;
			}
		}
	}
}
