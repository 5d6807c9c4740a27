/*
 * Plays sound effects and looping background music through Android MediaPlayer instances, driven
 * by the ListListener callbacks. The constructor reads the static int fields of SoundIds by
 * reflection and preloads two players for each effect, so playSound can start an effect while an
 * earlier copy still runs. Music uses a pair of players. playMusic and onFocusChanged(true) swap
 * activeIndex and set fadeTime, and later onUpdate calls cross-fade the two players over two
 * seconds and then release the faded one. pauseAll, resumeAll and stopAll route to pauseMusic,
 * resume and onFocusChanged.
 */
package game.engine;

import android.media.MediaPlayer;

import java.lang.reflect.Field;

import game.mythdefense.GameController;
import game.mythdefense.R;
import game.mythdefense.SoundIds;

public class AudioPlayer2 implements ListListener
{
	private int[] trackIds = null;
	private float volume;
	private boolean disabled;
	/**
	 * Laid out in pairs: the effect at index k in trackIds uses entries 2k and 2k+1.
	 */
	private MediaPlayer[] effectPlayers;

	private MediaPlayer[] musicPlayers = new MediaPlayer[2];
	/**
	 * musicPlayers[activeIndex] holds the track that is fading in or playing, and the other slot
	 * holds the one fading out.
	 */
	private int activeIndex = 1;
	/**
	 * Seconds left in the current cross-fade; at zero, onUpdate returns at once.
	 */
	private float fadeTime = 0;
	private int[] musicIds = {R.raw.smus_t1,R.raw.smus_t2};
	
	public AudioPlayer2()
	{
		this.volume = 1.0f;
		this.disabled = false;
		
		Field[] fields = SoundIds.class.getDeclaredFields();
		
		int count = 0;
	
		// count the sound effects, skipping analytics config and music tracks
		for (int i=0; i<fields.length; i++)
		{
			int id = -1;
			try {
				// getInt(null) reads a static field; if the read fails, id stays -1.
				id = fields[i].getInt(null);
			}
			catch (Throwable t) {}
			
			if (id != R.raw.gtm_analytics) {
				
				boolean ok = true;
				for (int m=0; m<musicIds.length; m++) {
					if (id == musicIds[m]) ok = false;
				}
				if (ok) count++;
			}
		}
		
		
		this.trackIds = new int[count];
		this.effectPlayers = new MediaPlayer[count*2];
		
		int p = 0;
		
		// two players per effect so that it can overlap itself
		for (int i=0; i<fields.length; i++)
		{
			int id = -1;
			try {
				id = fields[i].getInt(null);
			}
			catch (Throwable t) {}
			
			if (id != R.raw.gtm_analytics) {
				
				boolean ok = true;
				for (int m=0; m<musicIds.length; m++) {
					if (id == musicIds[m]) ok = false;
				}
				
				if (id != -1 && ok) {
				this.trackIds[p] = id;
				effectPlayers[p*2+0] = MediaPlayer.create(GameController.activity, this.trackIds[p]);
				effectPlayers[p*2+1] = MediaPlayer.create(GameController.activity, this.trackIds[p]);
				p++;
				}
			}
		}
	}
	
	@Override
	public void playMusic(int id, boolean selected)
	{
		// Switching slots keeps the previous track in the other player so onUpdate can fade it
		// out. Anything still in the new slot from two calls ago is released first.
		activeIndex = (activeIndex == 0) ? 1 : 0;
		if (musicPlayers[activeIndex] != null) {
			try {
			musicPlayers[activeIndex].stop();
			musicPlayers[activeIndex].release();
			} catch (Throwable t) {};
			musicPlayers[activeIndex] = null;
		}
		
		try {
		musicPlayers[activeIndex] = MediaPlayer.create(GameController.activity, id);
		musicPlayers[activeIndex].setLooping(true);
		// Starts silent; onUpdate raises the volume during the two-second fade.
		musicPlayers[activeIndex].setVolume(0.0f, 0.0f);
		musicPlayers[activeIndex].start();
		} catch (Throwable t) {};
		fadeTime = 2.0f;
	}

	@Override
	public void onUpdate(float deltaT)
	{
		if (fadeTime == 0) return;
		if (musicPlayers[0] == null && musicPlayers[1] == null) return;
		int inactiveIndex = (activeIndex == 0) ? 1 : 0;
		
		// cross-fade between the inactive and the active music player
		fadeTime -= deltaT;
		// The fade has finished, so the old track is dropped and the new one is set to full
		// volume.
		if (fadeTime <= 0) {
			
			if (musicPlayers[inactiveIndex] != null) {
				try {
				musicPlayers[inactiveIndex].stop();
				musicPlayers[inactiveIndex].release();
				} catch (Throwable t) {};
				musicPlayers[inactiveIndex] = null;
			}
			
			if (musicPlayers[activeIndex] != null) {
			try {
			musicPlayers[activeIndex].setVolume(1.0f, 1.0f);
			} catch (Throwable t) {};
			}
			
			fadeTime = 0;
		} else {
			
			// fade2 falls from 1 to 0 as fadeTime runs down from 2. For example, at fadeTime 1.5
			// the new track plays at 0.25 and the old one at 0.75.
			float fade2 = fadeTime/2;
			
			if (musicPlayers[activeIndex] != null) {
			try {
			musicPlayers[activeIndex].setVolume(1.0f-fade2, 1.0f-fade2);
			} catch (Throwable t) {};
			}
			
			if (musicPlayers[inactiveIndex] != null) {
			try {
			musicPlayers[inactiveIndex].setVolume(fade2, fade2);
			} catch (Throwable t) {};
			}
			
		}
	}
	
	public void pauseMusic()
	{
		boolean playing = false;
		if (musicPlayers[activeIndex] != null) {
			try
			{
				playing = musicPlayers[activeIndex].isPlaying();
			} catch (Throwable t) {}
		}
		
		if (musicPlayers[activeIndex] != null && playing)
		{
			try {
			musicPlayers[activeIndex].pause();
		} catch (Throwable t) {};}
		
		// A track still fading out is released rather than paused, so resume restarts only the
		// active one.
		int inactiveIndex = (activeIndex == 0) ? 1 : 0;
		if (musicPlayers[inactiveIndex] != null) {
			try {
			musicPlayers[inactiveIndex].stop();
			musicPlayers[inactiveIndex].release();
			} catch (Throwable t) {};
			musicPlayers[inactiveIndex] = null;
		}
	}
	
	public void resume()
	{
		boolean playing = false;
		if (musicPlayers[activeIndex] != null) {
			
			try
			{
				playing = musicPlayers[activeIndex].isPlaying();
			} catch (Throwable t) {}
		}
		
		
		if (musicPlayers[activeIndex] != null && !playing)
		{
			try {
			musicPlayers[activeIndex].setVolume(1.0f, 1.0f);
			musicPlayers[activeIndex].start();
			} catch (Throwable t) {};
		}
	}
	
	@Override
	public void pauseAll()
	{
		pauseMusic();
	}
	
	@Override
	public void resumeAll()
	{
		resume();
	}
	
	@Override
	public void onFocusChanged(boolean gained)
	{
		if (gained)
		{
			// Moves the current track into the inactive slot and empties the active one. onUpdate
			// then fades it out over two seconds and releases it; stopAll relies on this.
			activeIndex = (activeIndex == 0) ? 1 : 0;
			if (musicPlayers[activeIndex] != null) {
				try {
				musicPlayers[activeIndex].stop();
				musicPlayers[activeIndex].release();
				} catch (Throwable t) {};
			}
			musicPlayers[activeIndex] = null;
			fadeTime = 2.0f;
		} else {
			// Losing focus stops and releases both players at once.
			for (int i=0; i<2; i++)
			{
				if (musicPlayers[i] != null) {
				try {
				musicPlayers[i].stop();
				musicPlayers[i].release();
				} catch (Throwable t) {};
				musicPlayers[i] = null;}
			}
		}
	}
	
	@Override
	public void stopAll()
	{
		onFocusChanged(true);
	}

	@Override
	public void playSound(int id)
	{
		this.playSound(id, 1, 0, 0);
	}
	
	
	
	@Override
	public int playSound(int id, float gain, float pan, int slot)
	{
		float volLeft, volRight;
		
		// Gain is clamped to 0..1 and pan to -1..1. Panning lowers only the far channel: volume 1,
		// gain 0.8 and pan -0.5 give left 0.8 and right 0.4.
		if (gain > 1) gain = 1;
		if (gain < 0) gain = 0;
		if (pan > 1) pan = 1;
		if (pan < -1) pan = -1;
		
		if (pan == 0) {
			
			volLeft = this.volume*gain;
			volRight = this.volume*gain;
			
		} else if (pan < 0) {
			
			volLeft = this.volume*gain;
			volRight = this.volume*gain*(1+pan);
			
		} else {
		
			volLeft = this.volume*gain*(1-pan);
			volRight = this.volume*gain;
		
		}
		
		// Returns -1 when muted, when id is not a preloaded effect, or when both of its players
		// are busy. Otherwise it returns the index of the player it started.
		if (this.disabled || this.volume <= 0) return -1;
		
		int ids = -1;
		
		for (int i=0; i<this.trackIds.length; i++)
		{
			if (this.trackIds[i] == id)
			{
				ids = i;
				break;
			}
		}
		// not found
		if (ids == -1) return -1;
		
		// Starts the first idle player of the pair, trying entry 2k before 2k+1.
		if (this.effectPlayers[ids*2+0].isPlaying())
		{
			if (!this.effectPlayers[ids*2+1].isPlaying())
			{
				this.effectPlayers[ids*2+1].setVolume(volLeft, volRight);
				this.effectPlayers[ids*2+1].start();
				return (ids*2+1);
			}
		}
		else
		{
			this.effectPlayers[ids*2+0].setVolume(volLeft, volRight);
			this.effectPlayers[ids*2+0].start();
			return (ids*2+0);
		}
		
		return -1;
	}
}
