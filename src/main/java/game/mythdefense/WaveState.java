/*
 * Mutable progress of the current level, which WaveManager sets up and advances each tick.
 */
package game.mythdefense;

public class WaveState
{ 
	public int level;
	public int totalWaves;
	public int currentWave;
	public float waveTimer;
	public float bonus;
	
	public WaveState()
	{
		level = 1;
		totalWaves = 0;
		currentWave = 0;
		waveTimer = 0;
		bonus = 0;
	}
}
