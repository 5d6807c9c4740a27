/*
 * Saves and restores the game's settings record and its two player profiles through the shared
 * GameController.viewport store, writing to internal files and, when external storage is mounted,
 * mirroring them under a fixed saves directory. Each profile is serialised by writeTo and read
 * back by readFrom; encode wraps that byte image in hashes, a checksum, per-byte offsets and a
 * random 8-byte vector, and decode reverses these steps and accepts the data only if every check
 * passes. Before each profile or settings save, the current .dat file is copied to a .bk0 file,
 * and loading falls back to that copy. Loaded profiles go to primary or backup according to
 * words[19], and updateHud shares the selected profile's arrays with the gem tray and upgrade
 * data.
 */
package game.mythdefense;

import android.content.Context;
import android.os.Environment;
import android.util.Log;
import app.input.FileHandles;
import game.engine.EngineUtils;
import game.engine.ResourceCodec;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class SaveManager {
	/**
	 * Profile for slot 0; getProfile returns it only for index 0.
	 */
	public CipherContext primary = null;
	/**
	 * Profile for slot 1; getProfile returns it for every index other than 0.
	 */
	public CipherContext backup = null;
	/**
	 * Settings record filled by loadGame and written by saveCurrent; profileSlot selects which
	 * profile is active.
	 */
	private Settings state = null;
	
	public SaveManager() 
	{
		primary = new CipherContext();
		backup = new CipherContext();
		state = new Settings();
	}
	
	/**
	 * Serialised size without the optional 18-byte key: the fixed part, a 2-byte name length and 2
	 * bytes per name char, so the name "Ann" gives 224+2+6 = 232. A null profile gives 0.
	 */
	public int computeSize(CipherContext profile)
	{
		if (profile == null) return 0;
		return getBaseSize()+2+profile.name.length()*2;
	}
	
	/**
	 * Fixed byte count of every field after the name; readFrom uses it for its minimum-length
	 * checks.
	 */
	public int getBaseSize()
	{
		return 224;
	}
	
	/**
	 * Empties a profile in place; load and loadProfile use it to discard data that fails their
	 * checks.
	 */
	public void reset(CipherContext profile)
	{
		profile.name = "";
		profile.length = 0;
		profile.offset = 0;
		for (int i = 0; i < profile.words.length; ++i) profile.words[i] = 0;
		for (int i = 0; i < profile.keyBuffer.length; ++i) profile.keyBuffer[i] = 0;
		for (int i = 0; i < profile.dataBuffer.length; ++i) profile.dataBuffer[i] = 0;
		for (int i = 0; i < profile.counters.length; ++i) profile.counters[i] = 0;
		for (int i = 0; i < profile.charBuffer.length; ++i) profile.charBuffer[i] = 0;
	}
	
	/**
	 * Starts a fresh profile: words[0] holds the format version (4 or 1004, the same values
	 * saveSlot and encode use), words[19] the slot type, and length the creation time in whole
	 * seconds.
	 */
	public void initProfile(CipherContext profile, String name, int type)
	{
		if (GameController.isSupported()) profile.words[0] = 4;
		else profile.words[0] = 1004;
		profile.words[19] = type;
		profile.name = name;
		profile.length = (int)(System.currentTimeMillis()/1000L);
		profile.charBuffer[0] = 1;
		profile.charBuffer[1] = 1;
		profile.charBuffer[2] = 1;
	}
	
	/**
	 * Copies field by field into the existing arrays, so src's arrays must be at least as long as
	 * profile's. Out-of-range words[2] is clamped to 2000000000, as load does.
	 */
	public void copyFrom(CipherContext profile, CipherContext src)
	{
		profile.name = src.name;
		profile.length = src.length;
		profile.offset = src.offset;
		for (int i = 0; i < profile.words.length; ++i) profile.words[i] = src.words[i];
		for (int i = 0; i < profile.keyBuffer.length; ++i) profile.keyBuffer[i] = src.keyBuffer[i];
		for (int i = 0; i < profile.dataBuffer.length; ++i) profile.dataBuffer[i] = src.dataBuffer[i];
		for (int i = 0; i < profile.counters.length; ++i) profile.counters[i] = src.counters[i];
		for (int i = 0; i < profile.charBuffer.length; ++i) profile.charBuffer[i] = src.charBuffer[i];
		if (profile.words[2] < 0 || profile.words[2] > 2000000000) profile.words[2] = 2000000000;
	}
	
	/**
	 * Writes the profile at offset and returns true only when the whole image, plus 18 bytes if
	 * hash is set, fits in buf; otherwise buf is untouched. The field order here must match
	 * readFrom exactly.
	 */
	public boolean writeTo(CipherContext profile, byte[] buf, int offset, boolean hash)
	{
		boolean empty = false;
		if (buf != null)
		{
			int size = (hash?18+computeSize(profile):computeSize(profile));
			if (buf.length >= offset+size)
			{
				offset += ResourceCodec.writeChar((char)profile.name.length(), buf, offset);
				for (int i = 0; i < profile.name.length(); ++i)
					offset += ResourceCodec.writeChar(profile.name.charAt(i), buf, offset);
				offset += ResourceCodec.writeInt(profile.length, buf, offset);
				offset += ResourceCodec.writeInt(profile.offset, buf, offset);
				for (int i = 0; i < profile.words.length; ++i)
					offset += ResourceCodec.writeInt(profile.words[i], buf, offset);
				// dataBuffer is stored as two 32-bit flag masks
				int bit = 0;
				int val = 0;
				for (int i = 0; i < 32; ++i)
				{
					bit = (1<<i);
					if (profile.dataBuffer[i] > 0) val |= bit;
				}
				offset += ResourceCodec.writeInt(val, buf, offset);
				val = 0;
				for (int i = 32; i < 64; ++i)
				{
					bit = (1<<(i-32));
					if (profile.dataBuffer[i] > 0) val |= bit;
				}
				offset += ResourceCodec.writeInt(val, buf, offset);
				if (hash) 
				{
					// app key padded to 18 bytes
					int count = GameController.appKey.length();
					for (int i = 0; i < count; ++i)
					{
						buf[offset++] = (byte)GameController.appKey.charAt(i);
					}
					// Any bytes after the key, up to the 18, are skipped rather than written, so
					// they keep whatever buf already held.
					offset += (18-count);
				}
				for (int i = 0; i < profile.keyBuffer.length; ++i)
					buf[offset++] = profile.keyBuffer[i];
				for (int i = 0; i < profile.counters.length; ++i)
					offset += ResourceCodec.writeInt(profile.counters[i], buf, offset);
				for (int i = 0; i < profile.charBuffer.length; ++i)
					offset += ResourceCodec.writeChar(profile.charBuffer[i], buf, offset);
				empty = true;
			}
		}
		return empty;
	}
	
	/**
	 * Builds a settings holder of kind 0xfd, one tagged entry per field; loadState maps the same
	 * tags back, so tags must stay in step between the two.
	 */
	public int saveState(Settings sett)
	{
		int holder = GameController.viewport.findSlot((byte)0xfd, 0);
		GameController.viewport.putByteFromInt((byte)0, sett.count, holder);
		GameController.viewport.putByteFromInt((byte)15, sett.profileSlot, holder);
		GameController.viewport.putBool((byte)1, sett.active, holder);
		GameController.viewport.putBool((byte)3, sett.musicOn, holder);
		GameController.viewport.putByteFromInt((byte)16, sett.renderMode, holder);
		GameController.viewport.putBool((byte)17, sett.soundOn, holder);
		GameController.viewport.putByteFromInt((byte)18, sett.language, holder);
		GameController.viewport.putBool((byte)19, sett.simpleAnimation, holder);
		return holder;
	}
	
	/**
	 * Accepts only a holder whose kind byte is -3, which is (byte)0xfd as written by saveState.
	 * Entries are walked from typeOf and advanced with reserve until 0xffff; unknown tags are
	 * ignored and missing ones leave sett unchanged.
	 */
	public boolean loadState(Settings sett, int holder)
	{
		if (GameController.viewport.extraBytes[holder] == -3)
		{
			int hash = GameController.viewport.typeOf(holder);
			while (hash != 0xffff)
			{
				int val = GameController.viewport.lookup(holder, hash);
				char type = 0xffff;
				if (val != type)
				{
					switch (GameController.viewport.extraBytes[val])
					{
						case 0: sett.count = GameController.viewport.getByte(val); break;
						case 15: sett.profileSlot = GameController.viewport.getByte(val); break;
						case 1: sett.active = GameController.viewport.getBool(val); break;
						case 3: sett.musicOn = GameController.viewport.getBool(val); break;
						case 16: sett.renderMode = GameController.viewport.getByte(val); break;
						case 17: sett.soundOn = GameController.viewport.getBool(val); break;
						case 18: sett.language = GameController.viewport.getByte(val); break;
						case 19: sett.simpleAnimation = GameController.viewport.getBool(val); break;
					}
				}
				hash = GameController.viewport.reserve(holder, hash);
			}
			return true;
		}
		return false;
	}
	
	// Layout: hash(4) | profile | step sum(4) | checksum(4) | key(8)
	public int encode(CipherContext profile)
	{
		int holder = GameController.viewport.findSlot((byte)0xfe, 0);
		int val = 0;
		int bit = 0;
		for (int i = 0; i < 32; ++i)
		{
			bit = (1<<i);
			if (profile.dataBuffer[i] > 0) val |= bit;
		}
		val = 0;
		for (int i = 32; i < 64; ++i)
		{
			bit = (1<<(i-32));
			if (profile.dataBuffer[i] > 0) val |= bit;
		}
		int size = computeSize(profile);
		size += 20;
		byte[] buf = new byte[size];
		writeTo(profile, buf, 4, false);
		int hash = 0;
		int step = 0;
		// Hash and step sum cover only the profile bytes, using signed byte values; decode repeats
		// this loop after removing the offsets.
		for (int i = 4; i < size-8-8; ++i)
		{
			int temp = buf[i]*i + i*71;
			hash += temp;
			step += buf[i]+hash;
		}
		ResourceCodec.writeInt(hash, buf, 0);
		ResourceCodec.writeInt(step, buf, size-8-8);
		// Offsets cover the hash, profile and step sum but not the checksum or vector; decode
		// picks the matching formula from the stored version (below 1000 means the first).
		for (int i = 0; i < size-4-8; ++i) 
		{
			if (GameController.isSupported()) buf[i] += (i+19)*23;
			else buf[i] += (i+13)*29;
		}
		// The checksum is taken after the offsets, so decode can verify it before undoing them.
		val = EngineUtils.checksum(buf, 0, size-4-8);
		ResourceCodec.writeInt(val, buf, size-4-8);
		byte[] vec = new byte[8];
		EngineUtils.fillRandom(vec);
		// decode reverses this with StringDecoder.xorDecrypt using the same vector and arguments,
		// after reading the vector back from the last 8 bytes.
		EngineUtils.encrypt(buf, vec, size-8, 7, 11);
		for (int i = 7; i >= 0; --i)
		{
			// The vector is stored shifted by (i+37)*3 per byte; decode subtracts the same amount.
			vec[i] += (i+37)*3;
			buf[size-8+i] = vec[i];
		}
		int ver = 0;
		if (GameController.isSupported()) ver = 4;
		else ver = 1004;
		// Tag 20 holds the version and tag 14 the buffer length, each shifted by a fixed constant
		// that decode removes; tag 13 entries then hold the bytes in order.
		GameController.viewport.putInt((byte)20, ver+9895933, holder);
		GameController.viewport.putInt((byte)14, size-2229013, holder);
		for (int i = 0; i < buf.length; ++i) GameController.viewport.putByte((byte)13, buf[i], holder);
		return holder;
	}
	
	/**
	 * Returns true and overwrites profile only when every check passes; on any failure profile is
	 * left as it was.
	 */
	public boolean decode(CipherContext profile, int holder)
	{
		boolean empty = false;
		if (GameController.viewport.extraBytes[holder] == -2)
		{
			byte[] buf = null;
			int ver = -1;
			int hash = GameController.viewport.typeOf(holder);
			// A first pass finds the version, because its presence decides whether the length
			// under tag 14 must be unshifted in the second pass.
			while (hash != 0xffff)
			{
				int val = GameController.viewport.lookup(holder, hash);
				char type = 0xffff;
				if (val != type)
				{
					switch (GameController.viewport.extraBytes[val])
					{
						case 20: ver = GameController.viewport.getInt(val)-9895933; break;
					}
				}
				hash = GameController.viewport.reserve(holder, hash);
			}
			hash = GameController.viewport.typeOf(holder);
			int decL = 0;
			int count = 0;
			while (hash != 0xffff)
			{
				int val = GameController.viewport.lookup(holder, hash);
				char type = 0xffff;
				if (val != type)
				{
					switch (GameController.viewport.extraBytes[val])
					{
						case 14: count = GameController.viewport.getInt(val);
								 if (ver !=  -1) count += 2229013;
								 // Lengths over 10000 reject the whole holder. A later tag 14
								 // replaces the buffer and restarts the byte count.
								 if (count > 10000) return false;
								 buf = new byte[count];
								 decL = 0;
								 break;
						case 13: if (buf != null && decL < buf.length) buf[decL++] = GameController.viewport.getByte(val); break;
					}
				}
				hash = GameController.viewport.reserve(holder, hash);
			}
			// Every declared byte must have arrived: count 252 with only 251 tag 13 entries fails.
			if (decL > 0 && decL == count)
			{
				if (ver != -1)
				{
					boolean use = false;
					// Versions below the running build's current one are not decoded by this path.
					if (GameController.isSupported()) use = (ver >= 4);
					else use = (ver >= 1004);
					if (use)
					{
						byte[] vec = new byte[8];
						for (int i = 7; i >= 0; --i)
						{
							vec[i] = buf[count-8+i];
							vec[i] -= (i+37)*3;
						}
						StringDecoder.xorDecrypt(buf, vec, count-8, 7, 11);
						int resultHash = EngineUtils.checksum(buf, 0, count-4-8);
						int expectedHash = ResourceCodec.readInt(buf, count-4-8);
						if (resultHash == expectedHash)
						{
							for (int i = 0; i < count-4-8; ++i)
							{
								if (ver < 1000) buf[i] -= (i+19)*23;
								else buf[i] -= (i+13)*29;
							}
							int hash1 = 0;
							int step = 0;
							for (int i = 4; i < count-8-8; ++i)
							{
								int temp = buf[i]*i + i*71;
								hash1 += temp;
								step += buf[i]+hash1;
							}
							int val1 = ResourceCodec.readInt(buf, 0);
							int val2 = ResourceCodec.readInt(buf, count-8-8);
							if (val1 == hash1 && val2 == step)
							{
								CipherContext testRef = new CipherContext();
								readFrom(testRef, buf, 4);
								// The version inside the profile must equal the one stored beside
								// it, which holds because saveSlot stamps words[0] before encode.
								if (testRef.words[0] == ver)
								{
									copyFrom(profile, testRef);
									empty = true;
								}
							}
						}
					}
				}
				else
				{
					// older format without version entry: 4-byte key at the end
					byte[] hashBuf =  new byte[4];
					for (int i = 0; i < 4; ++i) hashBuf[i] = buf[count-4+i];
					EngineUtils.mixKey(buf, hashBuf, count-4);
					hash = EngineUtils.checksum(buf, 0, count-4-4);
					int hash1 = ResourceCodec.readInt(buf, count-4-4);
					if (hash == hash1)
					{
						CipherContext testRef = new CipherContext();
						readFrom(testRef, buf, 0);
						boolean use = false;
						if (GameController.isSupported()) use = (testRef.words[0] >= 2);
						else use = (testRef.words[0] >= 1002);
						if (use)
						{
							copyFrom(profile, testRef);
							empty = true;
						}
					}
				}
			}
		}
		return empty;
	}
	
	/**
	 * Returns the number of bytes read, or -1 when buf cannot hold the fixed fields plus the name
	 * its own length field declares; then profile keeps its earlier values.
	 */
	public int readFrom(CipherContext profile, byte[] buf, int offset)
	{
		int ret = -1;
		// 224+2+2 is the size of a profile with a one-char name, checked before the name length is
		// read.
		if (buf == null || profile == null || buf.length == 0 || 
				buf.length-offset < getBaseSize()+2+2) return ret;
		int start = offset;
		int nameCount = ResourceCodec.readChar(buf, offset);
		// Rechecked with the actual name length: for a 3-char name at offset 4 the buffer needs at
		// least 4+232 bytes.
		if (buf.length >= offset+getBaseSize()+2+nameCount*2)
		{
			char[] name = new char[nameCount];
			offset += 2;
			for (int i = 0; i < nameCount; ++i) 
			{
				name[i] = ResourceCodec.readChar(buf, offset);
				offset += 2;
			}
			profile.name = new String(name);
			profile.length = ResourceCodec.readInt(buf, offset);
			offset += 4;
			profile.offset = ResourceCodec.readInt(buf, offset);
			offset += 4;
			for (int i = 0; i < profile.words.length; ++i)
			{
				profile.words[i] = ResourceCodec.readInt(buf, offset);
				offset += 4;
			}
			int val = ResourceCodec.readInt(buf, offset);
			offset += 4;
			int bit = 0;
			for (int i = 0; i < 32; ++i)
			{
				bit = (1<<i);
				profile.dataBuffer[i] = ((bit&val) != 0 ? (byte)1 : (byte)0);
			}
			val = ResourceCodec.readInt(buf, offset);
			offset += 4;
			bit = 0;
			for (int i = 0; i < 32; ++i)
			{
				bit = (1<<i);
				profile.dataBuffer[i+32] = ((bit&val) != 0 ? (byte)1 : (byte)0);
			}
			for (int i = 0; i < profile.keyBuffer.length; ++i)
				profile.keyBuffer[i] = buf[offset++];
			for (int i = 0; i < profile.counters.length; ++i)
			{
				profile.counters[i] = ResourceCodec.readInt(buf, offset);
				offset += 4;
			}
			for (int i = 0; i < profile.charBuffer.length; ++i)
			{
				profile.charBuffer[i] = ResourceCodec.readChar(buf, offset);
				offset += 2;
			}
			ret = offset-start;
		}
		return ret;
	}
	
	// Writes the file name internally, and the full path on external storage if mounted
	private boolean copyToExternal(String path, int holder)
	{
		int index = path.lastIndexOf('/');
		String str = "", file2 = path;
		if (index != -1)
		{
			str = path.substring(0, index);
			file2 = path.substring(index+1);
		}
		int diff = ResourceCodec.writeFile(file2, 3, GameController.viewport, holder);
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			String extPath = Environment.getExternalStorageDirectory().getAbsolutePath();
			File file = new File(extPath+"/"+str);
			try 
			{ 
				// Errors from creating directories are ignored; the following write then reports
				// its own result.
				file.mkdirs(); 
			} 
			catch (Exception q) {}
			ResourceCodec.writeFile(extPath+"/"+str+"/"+file2, 2, GameController.viewport, holder);
		}
		return (diff == 0);
	}
	
	/**
	 * Returns the holder from ResourceCodec.readFile, where callers treat values of 0 or more as
	 * success. An external read returns -2 when storage is not mounted.
	 */
	public int queryFile(String path, boolean external)
	{
		int ret = -1;
		int type = 3;
		if (external) type = 2;
		if (!external) ret = ResourceCodec.readFile(path, GameController.viewport, type);
		else 
		{
			ret = -2;
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
				ret = ResourceCodec.readFile(Environment.getExternalStorageDirectory().getAbsolutePath()+"/"+path, GameController.viewport, type);
		}
		return ret;
	}
	
	public boolean saveBytes(String name, byte[] buf) 
	{
		return writeBytes(name, buf, -1);
	}
	
	/**
	 * Zeroes keyBuffer values above their allowed maximum and reports whether any were changed.
	 * Index 0 is never checked, indexes 3 and 5 to 8 allow up to 2, and all others allow only 0 or
	 * less: keyBuffer[4] = 1 is zeroed and gives true.
	 */
	public boolean clearBadValues(CipherContext profile)
	{
		boolean ret = false;
		for (int i = 0; i < profile.keyBuffer.length; ++i) 
		{
			switch (i)
			{
				case 0: break;
				case 3: 
				case 5: 
				case 6: 
				case 7: 
				case 8: if (profile.keyBuffer[i] > 2) { profile.keyBuffer[i] = 0; ret = true; } break;
				default: if (profile.keyBuffer[i] > 0) { profile.keyBuffer[i] = 0; ret = true; } break;
			}
		}
		return ret;
	}
	
	/**
	 * A size of -1 means the whole buffer. Returns true only if the write itself succeeded; errors
	 * from flush or close are ignored.
	 */
	public boolean writeBytes(String name, byte[] buf, int size) 
	{
		boolean ret = false;
		if (buf != null)
		{
			if (size == -1) size = buf.length;
		}
		else size = 0;
		FileOutputStream os = null;
		try 
		{
			os = GameController.activity.openFileOutput(name, Context.MODE_PRIVATE);
		} 
		catch (Exception qw) {}
		if (os != null)
		{
			try 
			{
				os.write(buf, 0, size);
				ret = true;
			} 
			catch (Exception qw) {}
			try 
			{
				os.flush();
				os.close();
			} 
			catch (Exception qw) {}
		}
		return ret;
	}
	
	/**
	 * Tries main.dat and then main.bk0 (or the mainf names when GameController.isSupported() is
	 * true) and stops at the first file that reads; the settings are merged into state, and loaded
	 * stays false if none read.
	 */
	public boolean loadGame()
	{
		String[] files = {"", "", "", ""};
		String res = "main";
		if (GameController.isSupported()) res = "mainf";
		for (int i = 0; i < files.length; ++i) files[i] = "";
		files[0] = res+".dat";
		for (int i = 1; i <= 1; ++i)  
		{
			files[i] = res+".bk"+(i-1);
		}
		GameController.viewport.reset();
		int index = 0;
		boolean loaded = false;
		do
		{
			int holder = queryFile(files[index], false);
			if (holder >= 0) 
			{
				loadState(state, holder);
				loaded = true;
			}
			if (!loaded) ++index;
		} while (!loaded && index <= 2);
		if (index > 2 && index <= 2) 
		{
			-- index;
			res = "main";
			if (GameController.isSupported()) res = "mainf";
			backupFile(res, index);
		}
		GameController.resetTimers();
		GameController.profile.updateHud(GameController.profile.getState().profileSlot);
		return loaded;
	}
	
	/**
	 * Returns false at once on an unsupported build where GameController.isCleared is set. Each
	 * file's profile goes to primary or backup by its own words[19], whichever file it came from,
	 * so two files with the same type leave the second one in place.
	 */
	public boolean load(boolean external)
	{
		boolean loaded = false;
		if (!GameController.isSupported() && GameController.isCleared) return loaded;
		CipherContext tempProfile = new CipherContext();
		reset(tempProfile);
		boolean profilePrimary = false;
		boolean profileBackup = false;
		if (loadProfile(tempProfile, external, 0)) 
		{
			if (tempProfile.words[2] < 0 || tempProfile.words[2] > 2000000000) tempProfile.words[2] = 2000000000;
			if (tempProfile.words[19] == 0) 
			{
				profilePrimary = true;
				copyFrom(primary, tempProfile);
			}
			else 
			{
				profileBackup = true;
				copyFrom(backup, tempProfile);
			}
		}
		reset(tempProfile);
		if (loadProfile(tempProfile, external, 1)) 
		{
			if (tempProfile.words[2] < 0 || tempProfile.words[2] > 2000000000) tempProfile.words[2] = 2000000000;
			if (tempProfile.words[19] == 0) 
			{
				profilePrimary = true;
				copyFrom(primary, tempProfile);
			}
			else 
			{
				profileBackup = true;
				copyFrom(backup, tempProfile);
			}
		}
		// When only one profile loaded, the other starts fresh with the same name and the opposite
		// type.
		if (profilePrimary && !profileBackup) 
			initProfile(backup, primary.name, 1);
		else if (!profilePrimary && profileBackup) 
			initProfile(primary, backup.name, 0);
		// On unsupported builds, out-of-range keyBuffer values reset that profile, show message 69
		// and return false without updating the HUD; primary is checked first and backup only if
		// primary passes.
		if (!GameController.isSupported())
		{
			if (clearBadValues(primary))
			{
				reset(primary);
				EngineUtils.prepareMessage(true, true);
				EngineUtils.showMessage(StringDecoder.getString(69));
				return loaded;
			}
			else if (clearBadValues(backup))
			{
				reset(backup);
				EngineUtils.prepareMessage(true, true);
				EngineUtils.showMessage(StringDecoder.getString(69));
				return loaded;
			}
		}
		if (profilePrimary && !profileBackup) GameController.isFlagged = true;
		// From external storage the active slot is chosen by compareProfiles, but the isFlagged
		// setting overrides that with slot 0.
		if (external) GameController.profile.getState().profileSlot = 
			GameController.profile.compareProfiles(GameController.profile.getProfile(0), GameController.profile.getProfile(1));
		if (GameController.isFlagged) GameController.profile.getState().profileSlot = 0;
		GameController.profile.updateHud(GameController.profile.getState().profileSlot);
		if (profilePrimary || profileBackup) loaded = true;
		return loaded;
	}
	
	/**
	 * Saves the current slot before switching, so its progress is not lost; returns false and does
	 * nothing if slot is already selected.
	 */
	public boolean setSlot(int slot)
	{
		boolean ret = false;
		if (state.profileSlot != slot)
		{
			saveSelected();
			getState().profileSlot = slot;
			updateHud(slot);
			getState().active = false;
			try
			{
				GameController.activity.deleteFile("ms.dat");
			}
			catch (Exception qe) { qe.printStackTrace(); }
			ret = true;
		}
		return ret;
	}
	
	/**
	 * Assigns the profile's arrays themselves, not copies, so changes made through GemTray and
	 * UpgradeData go straight into the profile that saveSlot later writes.
	 */
	public void updateHud(int slot)
	{
		if (GemTray.instance != null) 
		{
			GemTray.instance.maxPerGem = GameController.profile.getProfile(slot).charBuffer;
			GemTray.instance.levelCounts = GameController.profile.getProfile(slot).counters;
			GemTray.instance.reset();
			UpgradeData.stats = GameController.profile.getProfile(slot).keyBuffer;
			UpgradeData.unlocked = GameController.profile.getProfile(slot).dataBuffer;
		}
	}
	
	/**
	 * Returns true only when a file decodes, has a non-empty name and passes the version check for
	 * the running build. Slot 1 adds "c" to the base name.
	 */
	private boolean loadProfile(CipherContext profile, boolean external, int index)
	{
		boolean loaded = false;
		String[] files = {"", "", "", ""};
		for (int i = 0; i < files.length; ++i) files[i] = "";
		String res;
		if (!GameController.isSupported()) res = StringDecoder.getString(67);
		else res = StringDecoder.getString(68);
		if (external) res = StringDecoder.getString(67);
		String postfix = "";
		if (index == 1) postfix = "c";
		res = res+postfix;
		files[0] = res+".dat";
		for (int i = 1; i <= 1; ++i)  
		{
			files[i] = res+".bk"+(i-1);
		}
		GameController.viewport.reset();
		int fileIndex = 0;
		boolean extPath = false;
		// the main file is tried internally first, then on external storage
		do
		{
			int holder = 0;
			if (extPath)
			{
				holder = queryFile("SmartpixGames/saves/MythDefense/"+files[fileIndex], true);
				extPath = false;
			}
			else 
			{
				holder = queryFile(files[fileIndex], false);
				if (fileIndex == 0) extPath = true;
			}
			try 
			{
				if (holder >= 0) 
				{
					loaded = decode(profile, holder);
				}
			}
			catch (Exception qe)
			{
				// A decode exception counts as a failed file and the search moves on.
				FileHandles.logInfo("PROFILE"+Log.getStackTraceString(qe));
				loaded = false;
			}
			if (!loaded && !extPath) ++fileIndex;
		} while (!loaded && fileIndex <= 2);
		if (fileIndex > 2 && fileIndex <= 2) 
		{
			--fileIndex;
			backupFile(res, fileIndex);
		}
		if (loaded)
		{
			if (profile.name.length() == 0) 
			{
				reset(profile);
				loaded = false;
			}
			else if (!GameController.isSupported()) 
			{
				if (profile.words[0] < 1002) 
				{
					reset(profile);
					loaded = false;
				}
			}
			else 
			{
				// On supported builds, versions of 1002 and above are rewritten to 4.
				if (profile.words[0] >= 1002) 
					profile.words[0] = 4;
			}
		}
		return loaded;
	}
	
	/**
	 * Copies the existing settings file to .bk0 before replacing it, so a failed write still
	 * leaves the previous copy for loadGame.
	 */
	public boolean saveCurrent()
	{
		String mainFile = "main";
		if (GameController.isSupported()) 
			mainFile = "mainf";
		loadFile(mainFile);
		int holder = 0;
		GameController.viewport.reset();
		holder = saveState(state);
		return copyToExternal("SmartpixGames/saves/MythDefense/"+mainFile+".dat", holder);
	}
	
	public boolean saveSelected()
	{
		return saveSlot(getState().profileSlot);
	}
	
	/**
	 * Does nothing and returns false for an unnamed profile, or on an unsupported build after
	 * GameController.isCleared is set. Stamps the slot and version before encode, so decode's
	 * version match holds.
	 */
	public boolean saveSlot(int index) 
	{
		boolean ret = false;
		CipherContext profile = getProfile(index);
		if (profile.name.length() != 0 && (GameController.isSupported() || !GameController.isCleared))
		{
			profile.words[19] = index;
			if (GameController.isSupported()) profile.words[0] = 4;
			else profile.words[0] = 1004;
			String postfix = "";
			if (index == 1) postfix = "c";
			String res;
			if (!GameController.isSupported()) res = StringDecoder.getString(67);
			else res = StringDecoder.getString(68);
			res += postfix;
			loadFile(res);
			int holder = 0;
			GameController.viewport.reset();
			holder = encode(profile);
			ret = copyToExternal("SmartpixGames/saves/MythDefense/"+res+".dat", holder);
		}
		return ret;
	}
	
	/**
	 * Runs under the same build and cleared condition as saveSlot; an error from the cast or call
	 * is printed and not passed on.
	 */
	public void flushPending() 
	{
		if (GameController.isSupported() || !GameController.isCleared)
		{
			try
			{
				((BattleScreen)GameController.state.getScreen((byte)2)).resetEvents();
			}
			catch (Exception qw) { qw.printStackTrace(); }
		}
	}
	
	// Copies the .dat file to .bk0
	private boolean loadFile(String res)
	{
		String[] files = {"", "", "", ""};
		boolean use = false;
		files[0] = res+".dat";
		for (int i = 1; i <= 1; ++i)  
		{
			files[i] = res+".bk"+(i-1);
		}
		FileInputStream fi = null;
		int available = 0;
		try 
		{
			fi = GameController.activity.openFileInput(files[0]);
			available = fi.available();
			use = true;
		} 
		catch (Exception fw) {}
		boolean ok = false;
		if (use)
		{
			byte[] buf = new byte[available];
			boolean read = false;
			try 
			{
				fi.read(buf);
				fi.close();
				read = true;
			} 
			catch (Exception ew) {}
			if (read) 
				ok = saveBytes(files[1], buf);
		}
		return ((ok ? (byte)1 : (byte)0) == 1);
	}
	
	/**
	 * With index 0, copies the .dat file to .bk0; any other index ends without copying, since
	 * index 1 returns at once and larger indexes fail the loop test after one pass.
	 */
	private void backupFile(String res, int index)
	{
		if (index == 1) return;
		String[] files = {"", "", "", ""};
		files[0] = res+".dat";
		for (int i = 1; i <= 1; ++i)  
		{
			files[i] = res+".bk"+(i-1);
		}
		int out = 1;
		FileInputStream fi = null;
		do
		{
			boolean use = false;
			int available = 0;
			try 
			{
				fi = GameController.activity.openFileInput(files[index]);
				available = fi.available();
				use = true;
			} 
			catch (Exception fw) {}
			if (use)
			{
				byte[] buf = new byte[available];
				boolean read = false;
				try 
				{
					fi.read(buf);
					fi.close();
					read = true;
				} 
				catch (Exception ew) {}
				if (read) saveBytes(files[out], buf);
			}
			++index; ++out;
		} while (index <= 1);
	}
	
	/**
	 * Saves only when a state machine exists and its current screen index is not 0. Settings are
	 * written before the selected profile, then pending events and timers are reset.
	 */
	public void saveIfNeeded()
	{
		if (GameController.state != null && GameController.state.getCurrentIndex() != 0) 
		{
			saveCurrent();
			saveSelected();
			flushPending();
			GameController.resetTimers();
		}
	}
	
	public Settings getState()
	{
		return state;
	}
	
	public CipherContext getSelectedProfile()
	{
		return getProfile(state.profileSlot);
	}
	
	public CipherContext getProfile(int index)
	{
		return (index == 0 ? primary : backup);
	}
	
	/**
	 * A profile counts as a record when words[12] and words[2] are both positive. Returns 1 when
	 * only B is a record or both are and A's words[2] is not larger: 50 against 80 gives 1, 90
	 * against 80 gives 0.
	 */
	public int compareProfiles(CipherContext profileA, CipherContext profileB)
	{
		int ret = 0;
		boolean isRecordA = (profileA.words[12] > 0 && profileA.words[2] > 0);
		boolean isRecordB = (profileB.words[12] > 0 && profileB.words[2] > 0);
		if (isRecordA && isRecordB)
		{
			if (profileA.words[2] <= profileB.words[2]) ret = 1;
		}
		else if (!isRecordA && isRecordB) ret = 1;
		return ret;
	}
	
	/**
	 * The exact opposite of compareProfiles' record test.
	 */
	public boolean isInvalid(CipherContext profile)
	{
		return (profile.words[12] <= 0 || profile.words[2] <= 0);
	}
}
