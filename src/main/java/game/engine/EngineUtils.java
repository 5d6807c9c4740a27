package game.engine;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Message;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

import app.input.FileHandles;
import game.mythdefense.GameController;
import game.mythdefense.InformerScreen;
import game.mythdefense.Localization;
import game.mythdefense.StringDecoder;

/**
 * Byte codec, files, dialogs, device identity and the server round trip shared by every part of
 * the game.
 */
public class EngineUtils {

	/** Channel names passed to cipherBlock: requests and fire-and-forget records. */
	public static final String cipherKey = "cipher";
	public static final String packKey = "pack";
	public static final int protocolVersion = 1;
	/** Last texture index TextureManager retained; written only. */
	public static int lastRetainedTexture = -1;

	private static final SecureRandom random = new SecureRandom();
	private static final String sessionId = UUID.randomUUID().toString();

	// ################### Byte codec and checksums

	/** The checksum of saves, news and requests: the CRC16 of ResourceCodec. */
	public static int checksum(byte[] data, int offset, int length) {
		return ResourceCodec.crc16(data, offset, length);
	}

	/**
	 * Writes the value in a 4-byte slot, most significant byte first, and returns 4. The packets
	 * are sized for that: opcode 24's 26 bytes, buildToken's 28, and the news digest that
	 * NewsBanner reads back with readInt.
	 */
	public static int writeVarInt(int val, byte[] data, int offset) {
		return ResourceCodec.writeInt(val, data, offset);
	}

	public static byte encodeChar(char c) {
		return (byte) c;
	}

	/**
	 * The exact inverse of StringDecoder.xorDecrypt: XOR with the cyclic key first, then add
	 * ((i+add)*mult - i). An all-zero key leaves the data as it is, as it does there. Analytics
	 * scramble the user id with it.
	 */
	public static void encrypt(byte[] data, byte[] key, int size, int add, int mult) {
		boolean empty = true;
		for (byte k : key) if (k != 0) empty = false;
		if (empty) return;

		int ms = Math.min(size, data.length);
		for (int i = 0, j = 0; i < ms; i++) {
			data[i] ^= key[j];
			data[i] += ((i + add) * mult) - i;
			if (++j >= key.length) j = 0;
		}
	}

	/**
	 * Cyclic XOR (add 0 and mult 1 leave only the XOR); applying it twice restores the data. Old
	 * saves keep the profile and checksum under a 4-byte key.
	 */
	public static void mixKey(byte[] data, byte[] key, int size) {
		StringDecoder.xorDecrypt(data, key, size, 0, 1);
	}

	public static void fillRandom(byte[] data) {
		random.nextBytes(data);
	}

	/** DataTable's second key word: a polynomial hash of the bytes. */
	public static int hash(byte[] data, int offset, int length) {
		int h = 0;
		for (int i = offset; i < offset + length; i++) h = h * 31 + data[i];
		return h;
	}

	/** Gives the key text unchanged: no step is applied to it. */
	public static String transformKey(String key) {
		return key;
	}

	/** The key steps keep no state between calls, so there is nothing to reset. */
	public static void reset() {
	}

	/**
	 * The tamper check GameHooks' branches hang on: true means the package failed it. This build
	 * holds nothing to compare the package with, so it always reports true.
	 */
	public static boolean check(Activity activity) {
		return true;
	}

	// ################### Files

	/** Reads a whole file of the app's private storage, or null if it cannot be read. */
	public static byte[] readFile(String name) {
		return readFile(name, false);
	}

	/** external reads from external storage instead of private storage. */
	public static byte[] readFile(String name, boolean external) {
		int h = FileHandles.open(name, external ? FileHandles.STORAGE_PUBLIC : FileHandles.STORAGE_PRIVATE);
		if (h == -1) return null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = FileHandles.read(h, buf, 0, buf.length)) > 0) out.write(buf, 0, n);
		FileHandles.close(h);
		return out.toByteArray();
	}

	/** Replaces the private file with length bytes of data from offset. */
	public static void writeFile(String name, byte[] data, int offset, int length) {
		int h = FileHandles.open(name, FileHandles.STORAGE_PRIVATE | FileHandles.ACCESS_WRITE_ONLY);
		if (h == -1) return;
		FileHandles.write(h, data, offset, length);
		FileHandles.close(h);
	}

	/** Fills buf from the start of the private file: 0 when it held enough bytes, 1 otherwise. */
	public static int readBytes(String name, byte[] buf) {
		byte[] data = readFile(name);
		if (data == null || data.length < buf.length) return 1;
		System.arraycopy(data, 0, buf, 0, buf.length);
		return 0;
	}

	/** Opens a file under the app's files directory (sub-folders allowed), or null. */
	public static InputStream openFile(String name) {
		return ResourceCodec.openStream(new File(GameController.activity.getFilesDir(), name).getPath(), 2);
	}

	public static boolean fileExists(String name) {
		return new File(GameController.activity.getFilesDir(), name).exists();
	}

	public static boolean assetExists(String name) {
		InputStream in = ResourceCodec.openStream(name, 4);
		if (in == null) return false;
		try { in.close(); } catch (Exception e) { }
		return true;
	}

	/** Loaders try the assets first, then the files. */
	public static boolean exists(String name) {
		return assetExists(name) || fileExists(name);
	}

	/** The part after the last '/', e.g. "gfx/a.png" gives "a.png". */
	public static String getFileName(String path) {
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/** The part before the last '/', or "" without one. */
	public static String getDirectory(String path) {
		int index = path.lastIndexOf('/');
		return index == -1 ? "" : path.substring(0, index);
	}

	/** Parses an XML asset, or a file when no asset has that name; null if neither parses. */
	public static Document parseXml(String path) {
		InputStream in = ResourceCodec.openStream(path, 4);
		if (in == null) in = openFile(path);
		if (in == null) return null;
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
		} catch (Exception e) {
			return null;
		} finally {
			try { in.close(); } catch (Exception e) { }
		}
	}

	/**
	 * Parses a comma or space separated list of hex (e.g. a gradient "0,FFFF0000,FF,FF0000FF") or
	 * decimal (e.g. "0,0,64,32") values; "" gives an empty array. Eight hex digits give a negative
	 * int, as ARGB colours do.
	 */
	public static int[] parseColors(String list, boolean hex) {
		String trimmed = list.trim();
		if (trimmed.length() == 0) return new int[0];
		String[] parts = trimmed.split("[,\\s]+");
		int[] values = new int[parts.length];
		for (int i = 0; i < parts.length; i++)
			values[i] = hex ? (int) Long.parseLong(parts[i], 16) : Integer.parseInt(parts[i]);
		return values;
	}

	// ################### Dialogs (GameSurface.dispatchMessage builds them by kind)

	public static void postDialog(int kind, int code, int code2, int optionCount, String message, String text) {
		if (GameController.world == null || GameController.world.handler == null) return;
		Message msg = Message.obtain();
		msg.arg1 = 1000;
		msg.obj = new DialogRequest(kind, code, code2, optionCount, message, text);
		GameController.world.handler.sendMessage(msg);
	}

	/** The licence dialog (kind 6); message is the end of the store page address. */
	public static void showDialog(String message, int code) {
		postDialog(6, code, 0, 1, message, null);
	}

	/** The licence error dialog (kind 6) with its variant and the error code. */
	public static void showDialogWithCode(String message, int variant, int code) {
		postDialog(6, variant, code, 1, message, null);
	}

	/** The activation code prompt (kind 3), prefilled with text. */
	public static void showDialog(String message, String text) {
		postDialog(3, 0, 0, 1, message, text);
	}

	/** A notice with Ok (kind 1); exit shows the closing notice instead (kind 4, code 0). */
	public static void showMessage(String message, boolean exit) {
		if (exit) postDialog(4, 0, 0, 1, message, null);
		else postDialog(1, -1, 0, 1, message, null);
	}

	public static void showMessage(int stringId, boolean exit) {
		showMessage(Localization.getString(stringId), exit);
	}

	public static void showMessage(String message) {
		showMessage(message, false);
	}

	/** An error with Exit and Retry (kind 4). */
	public static void showError(String message) {
		postDialog(4, 1, 0, 2, message, null);
	}

	/** A notice with Ok (kind 1) that sends code. */
	public static void showNotice(String message, int code) {
		postDialog(1, code, 0, 1, message, null);
	}

	/** The request carries all a dialog needs, so nothing is prepared ahead. */
	public static void prepareMessage(boolean pause, boolean block) {
	}

	// ################### Device and identity

	/** The device's Android id, or "" when it has none. */
	public static String getDeviceKey(Context context) {
		String key = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return key == null ? "" : key;
	}

	/** At most 18 characters: it fills an 18-byte field of the save and of the requests. */
	public static String getAppKey(Context context) {
		String key = getDeviceKey(context);
		return key.length() > 18 ? key.substring(0, 18) : key;
	}

	public static String getDeviceId() {
		return getDeviceKey(GameController.activity);
	}

	public static String getDeviceName() {
		return Build.MANUFACTURER + " " + Build.MODEL;
	}

	/** One id for the life of the process. */
	public static String getSessionId() {
		return sessionId;
	}

	/** The app's version name, or "" if it cannot be read. */
	public static String getVersion() {
		try {
			String name = GameController.activity.getPackageManager().getPackageInfo(GameController.activity.getPackageName(), 0).versionName;
			return name == null ? "" : name;
		} catch (Exception e) {
			return "";
		}
	}

	/** The firmware build string. */
	public static String getVersionString() {
		return Build.DISPLAY;
	}

	public static int getPlatformId() {
		return 1; // Android
	}

	/** A stable token of the three ids; the same ids always give the same token. */
	public static String makeToken(String packageName, String appKey, String deviceKey) {
		return UUID.nameUUIDFromBytes((packageName + "/" + appKey + "/" + deviceKey).getBytes()).toString();
	}

	public static int toKey(String name) {
		return name.hashCode();
	}

	/** The token is kept by RasterText; there is no other store for it. */
	public static void storeToken(String token, String appId, String clientId, String secret) {
	}

	public static boolean isConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isNetworkReady() {
		return isConnected(GameController.activity);
	}

	public static boolean isStorageReady() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	// ################### Server round trip

	/**
	 * Sends a request block to the game server and returns its reply block, or null when no server
	 * is set, none answers or anything fails. The server is the system property
	 * "mythdefense.server", given as host:port. One request per TCP connection; each way the block
	 * is framed as a 4-byte big-endian length followed by that many bytes. The key names the
	 * channel only: the server tells requests apart by their opcode, so it is not sent.
	 */
	public static byte[] cipherBlock(byte[] buf, int offset, int length, String key) {
		String server = System.getProperty("mythdefense.server");
		if (server == null || server.lastIndexOf(':') == -1) return null;
		int colon = server.lastIndexOf(':');
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress(server.substring(0, colon), Integer.parseInt(server.substring(colon + 1))), 10000);
			socket.setSoTimeout(10000);
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			out.writeInt(length);
			out.write(buf, offset, length);
			out.flush();
			DataInputStream in = new DataInputStream(socket.getInputStream());
			byte[] reply = new byte[in.readInt()];
			in.readFully(reply);
			return reply;
		} catch (Exception e) {
			return null;
		}
	}

	/** The news request (opcode 24): the same round trip. */
	public static byte[] encryptBlock(byte[] buf, int offset, int length) {
		return cipherBlock(buf, offset, length, cipherKey);
	}

	// ################### Start

	/**
	 * No start waits here: nothing in this build starts the activation exchange that would hold
	 * it back (NetworkThread.handleResult and the code prompt have no caller).
	 */
	public static boolean isStartPending(Activity activity) {
		return false;
	}

	/** True once the game's surface exists for the current activity. */
	public static boolean isLoaded() {
		return GameController.world != null && GameController.world.getContext() == GameController.activity;
	}

	/** Localization has no table until its language, kept in the settings' language, is set. */
	public static void onProfileLoaded() {
		Localization.setLanguage(GameController.profile.getState().language);
	}

	// ################### Misc

	public static int getAudioBackend() {
		return 0;
	}

	/** A panel or award banner of the informer is up. */
	public static boolean isBusy() {
		return InformerScreen.instance != null && InformerScreen.instance.isBusy();
	}

	public static boolean isSet(boolean flag) {
		return flag;
	}

	// Call-only: no caller reads what these would record or refresh.
	public static void recordResult(byte result) {
	}

	public static void recordNews(int id, String key) {
	}

	public static void refreshDisplay() {
	}

	public static void releaseKeys(int[] keys) {
	}

	public static String getUserSuffix() {
		return "";
	}

	public static String getDebugInfo() {
		return " (" + Build.MODEL + ", API " + Build.VERSION.SDK_INT + ")";
	}

	// ################### Logging (through FileHandles; nothing here ends the process)

	/** FileHandles writes to android.util.Log, which needs no setup. */
	public static void initLogging() {
	}

	public static void logError(String msg) {
		FileHandles.log(2, "MYTHDEF", msg);
	}

	public static void writeLog(String msg) {
		FileHandles.log(1, "MYTHDEF", msg);
	}

}
