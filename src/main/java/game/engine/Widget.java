/*
 * Base for touchable UI elements, which supply position, origin and size; handleEvent hit-tests
 * touches against them.
 */
package game.engine;

import android.graphics.Rect;

import app.input.InputEvent;

public abstract class Widget {
	public abstract float getX();
	public abstract float getY();
	public abstract float getOriginX();
	public abstract float getOriginY();
	
	public abstract float getWidth();
	public abstract float getHeight();
	public abstract int getIndex();
	public abstract void deactivate();
	
	protected boolean enabled = true;
	
	public boolean visible = true;
	
	private Rect bounds = new Rect();
	
	public void release() {}
	
	public boolean handleEvent(InputEvent event) {
		if (!enabled) { return false; }
		
		// For types 1 and 2 the box is the position minus the origin, with the reported size;
		// disabled widgets and other types never hit.
		if (event.type == 1 || event.type == 2) {
			bounds.left = (int)getX() - (int)getOriginX();
			bounds.top = (int)getY() - (int)getOriginY();
			bounds.right = bounds.left + (int)getWidth();
			bounds.bottom = bounds.top + (int)getHeight();
			
			return bounds.contains(event.x, event.y);
		}
		return false;
	}
}
