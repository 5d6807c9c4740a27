/*
 * Plays short sound effects through a SoundPool and crossfades looping background music between
 * two MediaPlayer slots. The constructor loads every non-music resource listed in SoundIds into
 * the pool. playSound maps a resource id to its pool id, applies volume and stereo panning, and
 * records looping streams so pauseAll, resumeAll and stopAll can reach them. playMusic starts the
 * new track silent in the other slot, and repeated onUpdate calls then fade it in while fading out
 * and finally releasing the previous track.
 */
package game.engine;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import java.lang.reflect.Field;

import game.mythdefense.GameController;
import game.mythdefense.R;
import game.mythdefense.SoundIds;

public class AudioPlayer implements ListListener {
	private SoundPool soundPool = null;
	/**
	 * Resource ids of the loaded effects, in parallel with loadedIds, which holds the pool id
	 * returned for the same position.
	 */
	private int[] soundIds = null;
	private int[] loadedIds = null;
	/**
	 * Stream ids of looping sounds only, oldest first; streamCount says how many leading entries
	 * are in use.
	 */
	private int[] streamIds = null;
	private float volume = 1;
	private boolean muted = false;
	private int   streamCount = 0;
	private MediaPlayer[] musicPlayers = new MediaPlayer[2];
	/**
	 * Index of the slot holding the newest track; playMusic flips it before loading, so the other
	 * slot holds the track being faded out.
	 */
	private int currentMusic = 1;
	private float crossfadeTime = 0;
	private int[] musicRes = { 
			R.raw.smus_t1,
			R.raw.smus_t2
	};
	
	public AudioPlayer() {
		volume = 1;
		muted = false;
		
		int n = GameUtils.getPerformanceLevel();
		// Performance levels 1 and 2 get 4 simultaneous streams, any other level gets 8.
		int maxStreams = n == 1 || n == 2 ? 4 : 8;
		soundPool = new SoundPool(maxStreams, AudioManager.STREAM_MUSIC, 0);
		streamIds = new int[100];
		for (int i = 0; i < streamIds.length; i++) streamIds[i] = -1;
		Field[] fields = SoundIds.class.getDeclaredFields();
		int count = 0;
		// The first pass only sizes the arrays; the second pass repeats the same filtering and
		// fills them.
		for (int i = 0; i < fields.length; i++) {
			int id = -1;
			try {
				id = fields[i].getInt(null);
			}
			catch (Throwable th) {}
			// The analytics resource and the music tracks are not loaded as effects; music goes
			// through MediaPlayer instead.
			if (id == R.raw.gtm_analytics) continue;
			boolean isMusic = false;
			for (int j = 0; j < musicRes.length; j++) {
				if (id == musicRes[j]) {
					isMusic = true;
				}
			}
			if (isMusic) continue;
			count++;
		}
		soundIds = new int[count];
		loadedIds = new int[count];
		count = 0;
		for (int i = 0; i < fields.length; i++) {
			int id = -1;
			try {
				id = fields[i].getInt(null);
			}
			catch (Throwable th) {}
			if (id == R.raw.gtm_analytics) continue;
			boolean isMusic = false;
			for (int j = 0; j < musicRes.length; j++) {
				if (id == musicRes[j]) {
					isMusic = true;
				}
			}
			if (id == -1 || isMusic) continue;
			
			soundIds[count] = id;
			loadedIds[count] = soundPool.load(GameController.activity, id, 1);	
			count++;
		}
	}
	@Override
	public void playMusic(int n, boolean flag) {
		// Flips to the other slot so the track now playing survives and can be faded out by
		// onUpdate.
		currentMusic = (currentMusic != 0) ? 0 : 1;
		if (musicPlayers[currentMusic] != null) {
			try {
				musicPlayers[currentMusic].stop();
				musicPlayers[currentMusic].release();
			}
			catch (Throwable th) {}
			musicPlayers[currentMusic] = null;
		}
		try {
			musicPlayers[currentMusic] = MediaPlayer.create(GameController.activity, n);
			musicPlayers[currentMusic].setLooping(true);
			// The new track starts at zero volume, and the crossfade of 2 seconds set below raises
			// it.
			musicPlayers[currentMusic].setVolume(volume * 0, volume * 0);
			musicPlayers[currentMusic].start();
		}
		catch (Throwable th) {}
		crossfadeTime = 2;
	}

	@Override
	public void onUpdate(float time) {
		// Does nothing unless a crossfade is running and at least one player exists.
		if (crossfadeTime == 0 || (musicPlayers[0] == null && musicPlayers[1] == null)) return;
		int n = (currentMusic == 0) ? 1 : 0;
		crossfadeTime -= time;
		if (crossfadeTime <= 0) {
			if (musicPlayers[n] != null) {
				try {
					musicPlayers[n].stop();
					musicPlayers[n].release();
				}
				catch (Throwable th) {}
				musicPlayers[n] = null;
			}
			if (musicPlayers[currentMusic] != null)
			try {
				musicPlayers[currentMusic].setVolume(volume * 1, volume * 1);
			}
			catch (Throwable th) {}
			crossfadeTime = 0;
		}
		else {
			// v runs from 1 down to 0 over the 2-second fade: with crossfadeTime 1.5, v is 0.75,
			// the new track plays at 0.25 of volume and the old one at 0.75.
			float v = crossfadeTime / 2;
			if (musicPlayers[currentMusic] != null) {
				try {
					musicPlayers[currentMusic].setVolume(volume * (1 - v), volume * (1 - v));
				}
				catch (Throwable th) {}
			}
			if (musicPlayers[n] != null) {
				try {
					musicPlayers[n].setVolume(volume * v, volume * v);
				}
				catch (Throwable th) {}
			}
		}
	}
	
	public void pauseMusic() {
		boolean playing = false;
		if (musicPlayers[currentMusic] != null) {
			try {
				playing = musicPlayers[currentMusic].isPlaying();
			}
			catch (Throwable th) {}
		}
		if (musicPlayers[currentMusic] != null && playing) {
			try {
				musicPlayers[currentMusic].pause();
			}
			catch (Throwable th) {}
		}
		// Pausing also releases the track being faded out, so only the current one resumes.
		int currentTemp = currentMusic == 0 ? 1 : 0;
		if (musicPlayers[currentTemp] != null) {
			try {
				musicPlayers[currentTemp].stop();
				musicPlayers[currentTemp].release();
			}
			catch (Throwable th) {}
			musicPlayers[currentTemp] = null;
		}
	}
	public void resumeMusic() {
		boolean playing = false;
		if (musicPlayers[currentMusic] != null) {
			try {
				playing = musicPlayers[currentMusic].isPlaying();
			}
			catch (Throwable th) {}
		}
		if (musicPlayers[currentMusic] != null && !playing) {
			try {
				// Resumes at full volume because a crossfade interrupted by the pause is not
				// continued.
				musicPlayers[currentMusic].setVolume(volume * 1, volume * 1);
				musicPlayers[currentMusic].start();
			}
			catch (Throwable th) {}
		}
	}


	@Override
	public void onFocusChanged(boolean newFocus) {
		if (!newFocus) {
			for (int i = 0; i < musicPlayers.length; i++) {
				if (musicPlayers[i] != null) {
					try {
						musicPlayers[i].stop();
						musicPlayers[i].release();
					}
					catch (Throwable th) {}
					musicPlayers[i] = null;
				}
			}
		}
		else {
			// Regaining focus flips the slot and empties it, so the next playMusic fills the
			// other slot.
			if (currentMusic == 0) currentMusic = 1; 
			else currentMusic = 0;
			if (musicPlayers[currentMusic] != null) {
				try {
					musicPlayers[currentMusic].stop();
					musicPlayers[currentMusic].release();
				}
				catch (Throwable th) {}
			}
			musicPlayers[currentMusic] = null;
			// Arms a new crossfade so the next playMusic track fades in from silence.
			crossfadeTime = 2;
		}
	}

	@Override
	public void pauseAll() {
		// pauseAll pauses the looping streams and the music, and resumeAll resumes them.
		for (int i = 0; i < streamCount; i++) {
			if (streamIds[i] != -1) {
				soundPool.pause(streamIds[i]);
			}
		}
		pauseMusic();
	}
	@Override
	public void resumeAll() {
		for (int i = 0; i < streamCount; i++) {
			if (streamIds[i] != -1) {
				soundPool.resume(streamIds[i]);
			}
		}
		resumeMusic();
	}
	@Override
	public void stopAll() {
		for (int i = 0; i < streamCount; i++) {
			if (streamIds[i] != -1) {
				soundPool.stop(streamIds[i]);
				streamIds[i] = -1;
			}
		}
		streamCount = 0;
		// Also empties one music slot and re-arms the crossfade, the same as regaining focus.
		onFocusChanged(true);
	}
	@Override
	public void playSound(int id) {
		playSound(id, 1, 0, 0);
	}
	@Override
	public int playSound(int n, float vol, float dir, int autoRepeat) {
		// Clamps vol to 0..1 and dir to -1..1, where dir pans from left to right.
		if (vol > 1) vol = 1;
		if (vol < 0) vol = 0;
		if (dir > 1) dir = 1;
		if (dir < -1) dir = -1;
		int streamId = -1;
		if (soundPool != null && !muted && volume > 0) {
			int index = -1;
			for (int i = 0; i < soundIds.length; i++) {
				if (soundIds[i] == n) {
					index = i;
					break;
				}
			}
			if (index != -1) {
				int prior = 1; 
				// Looping sounds get priority 2 so the pool prefers them over one-shot effects at
				// priority 1.
				if (autoRepeat != 0) prior = 2;
				// Panning lowers the far channel: with vol 1, volume 1 and dir -0.5, left plays at
				// 1 and right at 0.5; a positive dir lowers the left channel the same way.
				if (dir == 0) streamId = soundPool.play(loadedIds[index], volume * vol, volume*vol, prior, autoRepeat, 1);
				else if (dir < 0) streamId = soundPool.play(loadedIds[index], volume*vol, ((1 + dir) * (volume * vol)), prior, autoRepeat, 1);
				else streamId = soundPool.play(loadedIds[index], volume*vol*(1 - dir), volume*vol, prior , autoRepeat, 1);
			}
		}
		// Only looping streams are recorded. When more than 100 are tracked, the oldest is
		// stopped, the list shifts down by one and the count stays at 100.
		if (streamId != -1 && autoRepeat != 0) {
			streamCount++;
			if (streamCount > streamIds.length) {
				stopStream(streamIds[0]);
				System.arraycopy(streamIds, 1, streamIds, 0, streamIds.length-1);
				streamCount = streamIds.length;
			}
			streamIds[streamCount - 1] = streamId;
		}
		return streamId;
	}
	public void stopStream(int id) {
		if (soundPool != null) soundPool.stop(id);
	}
}
