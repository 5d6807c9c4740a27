package game.server;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;

import game.engine.ResourceCodec;

/**
 * Stand-in for the game's own server, which is not to be had: it answers the blocks that
 * EngineUtils.cipherBlock/encryptBlock send (framed as a 4-byte big-endian length plus the bytes,
 * one request per connection) on loopback. It keeps each cloud backup (opcode 2) in memory under
 * its app key and profile slot and sends both slots back on a restore (7), answers the start-up
 * verify (6) by whether a backup exists for the key, serves the news item in the file "news.bin"
 * of its folder (24) and refuses every activation code (90). It never sends the replies that wipe
 * the tower table (20 and 26). Unknown or damaged requests get no reply.
 *
 * Start: java -cp CLASSES game.server.GameServerStub FOLDER [PORT] (0 or none = any free port).
 */
public final class GameServerStub implements Runnable {
	private final File folder;
	private final ServerSocket server;
	private final SecureRandom random = new SecureRandom();
	/** Profile records without the key field, by slot digit + the key field as sent; newest last. */
	private final Map<String, byte[]> backups = new LinkedHashMap<String, byte[]>();

	public GameServerStub(File folder, int port) throws IOException {
		this.folder = folder;
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
	}

	/** host:port, the value of the game's mythdefense.server setting. */
	public String getAddress() {
		return server.getInetAddress().getHostAddress() + ":" + server.getLocalPort();
	}

	/** Answers on a background thread until stop(). */
	public GameServerStub start() {
		Thread thread = new Thread(this, "GameServerStub");
		thread.setDaemon(true);
		thread.start();
		return this;
	}

	public void stop() throws IOException {
		server.close();
	}

	public void run() {
		while (!server.isClosed()) {
			try (Socket socket = server.accept()) {
				DataInputStream in = new DataInputStream(socket.getInputStream());
				byte[] request = new byte[in.readInt()];
				in.readFully(request);
				byte[] reply = answer(request);
				if (reply != null) {
					DataOutputStream out = new DataOutputStream(socket.getOutputStream());
					out.writeInt(reply.length);
					out.write(reply);
					out.flush();
				}
			} catch (Exception e) {
				// A failed exchange ends its connection only; the client sees no reply.
			}
		}
	}

	/**
	 * Request: [opcode int][payload][4 key bytes][checksum], everything before the key XORed with
	 * it; the checksum is the CRC16 of all before it, in 2 bytes, or in 4 for the news request.
	 */
	private byte[] answer(byte[] req) throws IOException {
		int end = req.length - 8;
		if (ResourceCodec.readInt(req, req.length - 4) != ResourceCodec.crc16(req, 0, req.length - 4)) {
			end = req.length - 6;
			if (ResourceCodec.readChar(req, req.length - 2) != ResourceCodec.crc16(req, 0, req.length - 2)) return null;
		}
		for (int i = 0; i < end; i++) req[i] ^= req[end + (i & 3)];

		switch (ResourceCodec.readInt(req, 0)) {
		case 2: {
			// The profile record (SaveManager.writeTo with the key): the key field sits after the
			// name, 2 ints, 32 words and 2 masks; words[19] holds the slot.
			int keyAt = 4 + 2 + ResourceCodec.readChar(req, 4) * 2 + 8 + 128 + 8;
			int slot = ResourceCodec.readInt(req, keyAt - 8 - 128 + 19 * 4) == 1 ? 1 : 0;
			ByteArrayOutputStream record = new ByteArrayOutputStream();
			record.write(req, 4, keyAt - 4);
			record.write(req, keyAt + 18, 32 + 16 + 32);
			String id = slot + key(req, keyAt);
			backups.remove(id);
			backups.put(id, record.toByteArray());
			return reply(new byte[] { 2 }, 2);
		}
		case 6:
			return reply(new byte[] { 6, (byte) (find(0, key(req, 4)) != null || find(1, key(req, 4)) != null ? 1 : 0) }, 2);
		case 7: {
			byte[] first = find(0, key(req, 4));
			byte[] second = find(1, key(req, 4));
			// Any opcode other than 7 tells the game there is no profile on the server.
			if (first == null && second == null) return reply(new byte[] { 0 }, 2);
			// A missing first slot goes as an empty record so that the second stays second; a
			// missing second one is left out, which keeps the player's own.
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			data.write(7);
			data.write(first != null ? first : new byte[226]);
			if (second != null) data.write(second);
			return reply(data.toByteArray(), 2);
		}
		case 24: {
			// The item as the reply carries it after the opcode: id int, version byte, title, url
			// and subtitle (each a 16-bit length + UTF-16), image length int, image.
			File news = new File(folder, "news.bin");
			if (!news.isFile()) return null;
			byte[] item = Files.readAllBytes(news.toPath());
			byte[] data = new byte[1 + item.length];
			data[0] = 24;
			System.arraycopy(item, 0, data, 1, item.length);
			return reply(data, 4);
		}
		case 90:
			// Opcode 91 with result 2: the code is not valid.
			return reply(new byte[] { 91, 0, 0, 0, 2 }, 2);
		}
		return null;
	}

	/** The 18-byte key field up to its first zero byte. */
	private static String key(byte[] data, int offset) {
		int length = 0;
		while (length < 18 && data[offset + length] != 0) length++;
		return new String(data, offset, length, StandardCharsets.ISO_8859_1);
	}

	/**
	 * The newest backup of the slot whose key field starts with the key: the game pads the key of
	 * a backup without clearing the padding, and pads it with zeros everywhere else.
	 */
	private byte[] find(int slot, String key) {
		byte[] found = null;
		for (Map.Entry<String, byte[]> entry : backups.entrySet()) {
			if (entry.getKey().startsWith(slot + key)) found = entry.getValue();
		}
		return found;
	}

	/** Reply: data XORed with 4 random key bytes, the key, then the CRC16 in sumLength bytes. */
	private byte[] reply(byte[] data, int sumLength) {
		byte[] out = new byte[data.length + 4 + sumLength];
		byte[] key = new byte[4];
		random.nextBytes(key);
		for (int i = 0; i < data.length; i++) out[i] = (byte) (data[i] ^ key[i & 3]);
		System.arraycopy(key, 0, out, data.length, 4);
		int crc = ResourceCodec.crc16(out, 0, data.length + 4);
		if (sumLength == 2) ResourceCodec.writeChar((char) crc, out, data.length + 4);
		else ResourceCodec.writeInt(crc, out, data.length + 4);
		return out;
	}

	public static void main(String[] args) throws IOException {
		GameServerStub stub = new GameServerStub(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
		System.out.println("mythdefense.server=" + stub.getAddress());
		stub.run();
	}
}
