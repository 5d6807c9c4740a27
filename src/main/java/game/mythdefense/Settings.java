package game.mythdefense;

public class Settings {
	public int count			= 0;
	public boolean active		= false;
	public boolean visible		= true;
	public int level			= 1;
	public boolean enabled		= true;
	public int health			= 0;
	public boolean paused		= false;
	public int state			= 0;
}
