package game.engine;

/**
 * A dialog to show, posted as Message.obj with arg1 1000 to GameSurface.handler. kind picks the
 * dialog; code and code2 are the commands its buttons send, optionCount above 1 adds the second
 * button of a text entry, message is its text (for kind 6 the end of the page address) and text
 * prefills the entry field.
 */
public class DialogRequest {
	public int kind;
	public int code;
	public int code2;
	public int optionCount;
	public String message;
	public String text;

	public DialogRequest(int kind, int code, int code2, int optionCount, String message, String text) {
		this.kind = kind;
		this.code = code;
		this.code2 = code2;
		this.optionCount = optionCount;
		this.message = message;
		this.text = text;
	}
}
