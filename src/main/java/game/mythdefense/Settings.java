/*
 * Plain mutable settings holder whose defaults start music and sound on and renderMode at 1.
 */
package game.mythdefense;

public class Settings {
	public int count			= 0;
	public boolean active		= false;
	public boolean musicOn		= true;
	public int renderMode			= 1;
	public boolean soundOn		= true;
	public int language			= 0;
	public boolean simpleAnimation		= false;
	public int profileSlot			= 0;
}
