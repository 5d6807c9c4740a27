/*
 * Mutable record of one input event that InputQueue fills and reuses.
 */
package app.input;

public class InputEvent {
	public int x;
	public int y;
	public int type;
	public int pointerId;
	public float scale;
}
