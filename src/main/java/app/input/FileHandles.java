/*
 * Maps small integer handles to Android file streams so callers can open, read, write, flush,
 * close and delete files by slot number. A 16-entry table marks each slot free (-1) or in use, and
 * two parallel arrays hold that slot's input or output stream. init must run before any other
 * call. setActivity must supply the activity before asset or private-storage files are opened or
 * deleted. Flags given to open combine a storage group and an access group, and openStream routes
 * them to assets, app-private files or external storage.
 */
package app.input;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import game.mythdefense.main;

public class FileHandles {

	public static main activity = null;
	
	/**
	 * Storage and access share one flags int: storage uses bits 0x30 and access bits 0xF, so
	 * STORAGE_PUBLIC | ACCESS_APPEND = 0x22 splits into storage 0x20 and access 0x2.
	 */
	private static final int 
	STORAGE_MASK 	= 0x30;
	public static final int 
	STORAGE_ASSETS = 0x00;
	public static final int 
	STORAGE_PRIVATE = 0x10;
	public static final int
	STORAGE_PUBLIC	= 0x20;

	public static final int
	ACCESS_READ_ONLY     	= 0x0;
	public static final int
	ACCESS_WRITE_ONLY     	= 0x1;
	public static final int
	ACCESS_APPEND	= 0x2;
	private static final int 
	ACCESS_MASK = 0xF;

	/**
	 * Per-slot state: -1 means free, otherwise the value openStream returned; the code only ever
	 * tests it against -1.
	 */
	private static int[] streamIds = null;
	private static InputStream[] inputStreams = null;
	private static OutputStream[] outputStreams = null;

	/**
	 * streamIds is allocated before initStreams because that loop's bound reads streamIds.length;
	 * swapping the two calls would throw a NullPointerException.
	 */
	public static void init() {
		// Mark all handles as free
		streamIds = new int[16];
		for(int i = 0; i < 16; i++)
			streamIds[i] = -1;
		initStreams();
	}

	public static void log(int level, String tag, String msg) {
		logLevel(level, tag, msg);
	}

	public static void logInfo(String msg) {
		log(0, "MYTHDEF", msg);
	}

	/**
	 * Returns the index of the first free slot once the file is open there, or -1 when all 16
	 * slots are busy or openStream fails; a failed open leaves the slot free.
	 */
	public static int open(String fn, int flags) {
		int handle = -1;
		// Find out handle for an idle entry
		for(int i = 0; i < 16; i++) {

			if(streamIds[i] != -1) {
				continue;
			}

			handle = i;
			// The loop counter is reused to hold the stream id; the break that follows keeps this
			// from disturbing the scan.
			i = openStream(i, fn, flags);
			if(i == -1) {
				handle = -1;
				break;
			}
			streamIds[handle] = i;

			break;
		}
		return handle;
	}	

	public static boolean delete(String fn, int location) {
		return deleteFile(fn, location);
	}

	/**
	 * Closing -1 does nothing, so the result of a failed open can be passed straight back; any
	 * other slot ends up free whether or not it was open.
	 */
	public static void close(int handle) {
		if(handle == -1) {
			return;
		}
		if(streamIds[handle] != -1) {
			closeStreams(handle);
		}
		streamIds[handle] = -1;
	}

	public static void flush(int handle) {
		if(handle != -1) {
			if(streamIds[handle] != -1) {
				flushStream(handle);
			}
			return;
		}
	}

	/**
	 * Reads up to size bytes into buf starting at offset read; returns the byte count, or -1 at
	 * end of stream, on an I/O error, or when the slot is free.
	 */
	public static int read(int handle, byte[] buf, int read, int size) {
		if(streamIds[handle] != -1)
			return readStream(handle, buf, read, size);
		return -1;
	}

	public static int read(int handle, byte[] buf) {
		return read(handle, buf, 0, buf.length);
	}

	/**
	 * Returns 0 whenever the slot is in use, even if the write threw; returns 1 only when the slot
	 * is free.
	 */
	public static int write(int handle, byte[] buf, int written, int size) {
		if(streamIds[handle] != -1) {
			writeStream(handle, buf, written, size);
			return 0;
		}
		return 1;
	}

	public static long now() {
		return System.currentTimeMillis();
	}

	private static void initStreams() {
		int i = 0;
		inputStreams = new InputStream[16];
		outputStreams = new OutputStream[16];
		
		do {
			if(i >= streamIds.length)
				break;
			inputStreams[i] = null;
			outputStreams[i] = null;
			i++;
		} while(true);
	}
	
	/**
	 * Levels 0, 1 and 2 map to info, warning and error; any other level is dropped without
	 * logging.
	 */
	private static void logLevel(int level, String tag, String msg) {
		switch(level) {
		case 0: Log.i(tag, msg); break;
		case 1: Log.w(tag, msg); break;
		case 2: Log.e(tag, msg); break;
		}
	}

	public static void setActivity(main act) {
		activity = act;
	}

	private static void closeStreams(int streamId) {
		if(inputStreams[streamId] != null) {
			try {
				inputStreams[streamId].close();
			}catch(IOException e) {
				e.printStackTrace();
			}
		}

		if(outputStreams[streamId] != null) {
			try {
				outputStreams[streamId].close();
			}catch(IOException e) {
				e.printStackTrace();
			}
		}

		inputStreams[streamId] = null;
		outputStreams[streamId] = null;
	}

	private static void flushStream(int streamId) {
		try {
			outputStreams[streamId].flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Asset files ignore the access bits and always open for reading. A storage or access value
	 * with no matching case leaves both streams null, so the result stays -1.
	 */
	private static int openStream(int handle, String fn, int flags) {
		InputStream i = null; OutputStream o = null;
		int streamId = -1;
		int streamAccess = flags & ACCESS_MASK;
		int streamStorage = flags & STORAGE_MASK;
		try {
			switch(streamStorage) {
			case STORAGE_ASSETS:
				i = activity.getResources().getAssets().open(fn);
				break;

			case STORAGE_PRIVATE:
				switch(streamAccess) {
				case ACCESS_READ_ONLY:
					i = activity.openFileInput(fn);		
					break;

				case ACCESS_WRITE_ONLY:
					// Truncate the file, then fall through to open it for appending
					activity.openFileOutput(fn, Context.MODE_PRIVATE).close();
				case ACCESS_APPEND:
					o = activity.openFileOutput(fn, Context.MODE_APPEND);
					break;
				}
				break;

			case STORAGE_PUBLIC:
				switch(streamAccess) {
				case ACCESS_READ_ONLY:
					i = openExternalInput(fn);
					break;

				case ACCESS_APPEND: // simply treate these 2 cases same
				case ACCESS_WRITE_ONLY:
					// Append keeps the existing bytes; write-only passes append false, which
					// truncates the file.
					o = openExternalOutput(fn, (streamAccess == ACCESS_APPEND));
					break;
				}
				break;
			}

			// Input streams return their available byte count, output streams 0,
			// and -1 means the file could not be opened.
			if(i != null) {
				streamId = i.available();
				inputStreams[handle] = i;
			}

			if(o != null) {
				streamId = 0;
				outputStreams[handle] = o;
			}

		} catch (Exception e) {
			streamId = -1;
		}

		return streamId;
	}

	/**
	 * Asset storage has no case and gives false; exceptions from either delete are swallowed and
	 * also give false.
	 */
	private static boolean deleteFile(String fn, int storage) {
		boolean result = false;

		switch(storage & STORAGE_MASK) {

		case STORAGE_PRIVATE:
			try {
				result = activity.deleteFile(fn);
			}catch(Exception e) {
			}
			break;

		// Public paths are joined to the external storage root, as when opening.
		case STORAGE_PUBLIC:
			try {
				result = new File(Environment.getExternalStorageDirectory(), fn).delete();
			}catch(Exception e) {
			}
			break;
		}

		return result;
	}

	/**
	 * Returns null when external storage is not mounted or the file can't be opened, and
	 * openStream turns that into -1. The name is split at its last slash and rejoined under the
	 * storage root, so "saves/slot1.dat" becomes root + "/saves" + "/slot1.dat".
	 */
	private static FileInputStream openExternalInput(String fn) {
		String storageState = Environment.getExternalStorageState();
		FileInputStream result = null;
		String root = null;
		File f = null;
		String workDir = "";

		if(Environment.MEDIA_MOUNTED.equals(storageState)) {

			int slash = fn.lastIndexOf('/');

			if(slash == -1) {
				workDir = "";

			} else {
				workDir = fn.substring(0, slash); // before the last /
				fn = fn.substring(slash + 1); // after the last /
			}

			root = Environment.getExternalStorageDirectory().getAbsolutePath();	
			f = new File(new StringBuilder(root).append("/").append(workDir).toString());
			f = new File(f, fn);

			try {
				result = new FileInputStream(f);
			}catch(Exception e) {
			}
		}

		return result;
	}

	/**
	 * Splits the path the same way as openExternalInput, but first creates the directory part with
	 * mkdirs so files in new folders can be opened; returns null when storage is not mounted or
	 * opening fails.
	 */
	private static FileOutputStream openExternalOutput(String fn, boolean append) {
		String workDir = "", root = null;
		FileOutputStream result = null;

		String storageState = Environment.getExternalStorageState();
		if( Environment.MEDIA_MOUNTED.equals(storageState)) {
			int slash = fn.lastIndexOf('/');

			if(slash == -1) {
				workDir = "";

			} else {
				workDir = fn.substring(0, slash);
				fn = fn.substring(slash + 1);
			}

			root = Environment.getExternalStorageDirectory().getAbsolutePath();	
			File f = new File(new StringBuilder(root).append("/").append(workDir).toString());
			File dirs = new File(f, fn);

			try {
				f.mkdirs();

				if(append) {
					result = new FileOutputStream(dirs, true);

				}else {
					result = new FileOutputStream(dirs, false);
				}

			}catch(Exception e) {
			}
		}

		return result;
	}

	private static int readStream(int streamId, byte[] buf, int read, int size) {
		int bytesRead = -1;

		try {
			bytesRead = inputStreams[streamId].read(buf, read, size);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return bytesRead;
	}

	private static void writeStream(int streamId, byte[] buf, int writeBytes, int size) {

		OutputStream dataStream = outputStreams[streamId];
        try {
			dataStream.write(buf, writeBytes, size);
			// Each write is flushed at once, so data reaches the file without a separate flush
			// call; errors are only printed.
			dataStream.flush();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
