package game.engine;

import android.content.Context;
import android.content.res.AssetManager;

import game.mythdefense.GameController;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Encodes and decodes {@link ObjectTree} contents to/ from persistent storage. Supports reading and writing of files as a flattened byte structure
 * with checksums that indicate any data corruption
 */
public class ResourceCodec {

	/** Type descriptions for each defined data type */
	public final static String typeNames[] = {"*", "TYPE_INT", "TYPE_BYTE", "TYPE_BOOL", "TYPE_FLOAT", "TYPE_STRING", "TYPE_NODE", "TYPE_FLOAT_PAIR", "TYPE_FLOAT_QUAD", "TYPE_INT_ARRAY"};

	private static CRC32 crc = new CRC32();
	/**
	 * Holds body chunks during reads and writes, and the 18-byte trailer at the end of a write.
	 */
	private static byte[] buffer = new byte[1024];
	private static byte[] scratch = new byte[4];
	private static char[] counts = new char[6];
	private static int depth = 0;
	/**
	 * 65535 is the largest char value and marks "no slot" in the char-typed hierarchy and root
	 * index.
	 */
	private static int noIndex = 65535;
	/**
	 * Level 0 is the top level, which has no parent node.
	 */
	private static char[] hierarchy = new char[15];

	/** Outputs a log message by printing to {@link System#out} */
	public static void log(String message) {
		System.out.println(message);
	}

	/** Computes 16-bit CRC checksum */
	public static int crc16(byte[] data, int offset, int length) {
		// Length is clipped to what remains after the offset.
		length = Math.min(length, data.length - offset);

		// Starts from 0xFFFF and keeps the register to 16 bits after each byte.
		int crc = 0xFFFF;

		for (int index = offset; index < (offset + length); index++) {
			int x = 0x00FF & ((crc >> 8) ^ data[index]);
			x ^= x >> 4;
			crc = ((crc << 8) ^ (x << 12) ^ (x << 5) ^ x) & 0xFFFF;
		}

		return crc;
	}

	/**
	 * Write an arbitrary integer to a byte buffer as 4 sequential bytes, with the most significant byte first
	 * @param val - integer to write
	 * @param data - byte buffer to write into
	 * @param offset - index in buffer to begin writing at
	 * @return Count of bytes written to buffer
	 */
	public static int writeInt(int val, byte[] data, int offset) {
		// Stored big-endian, so 0x01020304 becomes the bytes 01 02 03 04.
		data[offset + 0] = (byte) ((val & 0xFF000000L) >> 24);
		data[offset + 1] = (byte) ((val & 0x00FF0000L) >> 16);
		data[offset + 2] = (byte) ((val & 0x0000FF00L) >> 8);
		data[offset + 3] = (byte) (0x000000FFL & val);

		return 4;
	}

	/**
	 * Reads an arbitrary integer from 4 sequential bytes in a given byte buffer, with the most significant byte coming first
	 * @param data - byte buffer to read from
	 * @param offset - index in buffer to begin reading at
	 * @return Integer read
	 */
	public static int readInt(byte[] data, int offset) {
		return (int) (0xFFFFFFFFL & ((long) ((0xFF & data[offset]) << 24 | (0xFF & data[offset + 1]) << 16 | (0xFF & data[offset + 2]) << 8 | (0xFF & data[offset + 3]))));
	}

	/**
	 * Write an arbitrary float to a byte buffer as 4 sequential bytes, with the most significant byte first
	 * @param val - float to write
	 * @param data - byte buffer to write into
	 * @param offset - index in buffer to begin writing
	 * @return Count of bytes written to buffer
	 */
	public static int writeFloat(float val, byte[] data, int offset) {
		// Float.floatToIntBits writes every NaN as the one canonical NaN pattern.
		long floatBits = (long) Float.floatToIntBits(val);
		data[offset + 0] = (byte) ((floatBits & 0xFF000000L) >> 24);
		data[offset + 1] = (byte) ((floatBits & 0x00FF0000L) >> 16);
		data[offset + 2] = (byte) ((floatBits & 0x0000FF00L) >> 8);
		data[offset + 3] = (byte) (0x000000FFL & floatBits);

		return 4;
	}

	/**
	 * Reads an arbitrary float from 4 sequential bytes in a given byte buffer, with the most significant byte coming first
	 * @param data - byte buffer to read from
	 * @param offset - index in buffer to begin reading at
	 * @return Float read
	 */
	public static float readFloat(byte[] data, int offset) {
		long floatBits = 0xFFFFFFFFL & ((long) ((0xFF & data[offset]) << 24 | (0xFF & data[offset + 1]) << 16 | (0xFF & data[offset + 2]) << 8 | (0xFF & data[offset + 3])));
		return Float.intBitsToFloat((int) floatBits);
	}

	/**
	 * Reads an arbitrary character from 2 sequential bytes in a given byte buffer, with the most significant byte coming first
	 * @param data - byte buffer to read from
	 * @param offset - index in buffer to begin reading at
	 * @return Character read
	 */
	public static char readChar(byte[] data, int offset) {
		// The result is unsigned, from 0 to 65535.
		return (char) ((0xFF & data[offset]) << 8 | (0xFF & data[offset + 1]));
	}

	/**
	 * Write an arbitrary character to a byte buffer as 2 sequential bytes, with the most significant byte first
	 * @param val - character to write
	 * @param data - byte buffer to write into
	 * @param offset - index in buffer to begin writing
	 * @return Count of bytes written to buffer
	 */
	public static int writeChar(char val, byte[] data, int offset) {
		data[offset + 0] = (byte) ((0xFF00 & val) >> 8);
		data[offset + 1] = (byte) (0x00FF & val);

		return 2;
	}

	/** Reads until length bytes are in data or the stream ends, and returns the count read */
	private static int readFully(InputStream in, byte[] data, int offset, int length) throws IOException {
		int total = 0;
		while (total < length) {
			int n = in.read(data, offset + total, length - total);
			if (n < 0) {
				break;
			}
			total += n;
		}
		return total;
	}

	/**
	 * Open an input stream for a file. Several locations are supported using an integer to specify source data type<ul>
	 * <li>Zip file, the first file entry is read</li>
	 * <li>File system path</li>
	 * <li>Application-specific file storage</li>
	 * <li>Asset file, requires just the asset key name</li></ul>
	 * @param file
	 * @param mode - What data source to read from, see above
	 * @return Input stream for reading from the previously specified file, or null if it could not be opened
	 */
	public static InputStream openStream(String file, int mode) {
		InputStream is = null;

		// Unknown modes and failed opens both return null, and the exceptions are not passed on.
		switch (mode) {
		case 1:
			ZipFile zipper = null;
			try {
				zipper = new ZipFile(file);
			} catch (IOException exception) {
			}

			if (zipper == null) {
				break;
			}

			Enumeration<? extends ZipEntry> entries = zipper.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				// Only the first non-directory entry of a zip is read.
				if (!entry.isDirectory()) {
					try {
						is = zipper.getInputStream(entry);
					} catch (IOException ioe) {
					}
					break;
				}
			}
			if (is == null) {
				try {
					zipper.close();
				} catch (IOException ioe) {
				}
			} else {
				final ZipFile owner = zipper;
				is = new FilterInputStream(is) {
					@Override
					public void close() throws IOException {
						try {
							super.close();
						} finally {
							owner.close();
						}
					}
				};
			}
			break;
		case 2:
			try {
				is = new FileInputStream(file);
			} catch (FileNotFoundException fnfe) {
			}
			break;
		case 3:
			try {
				is = GameController.activity.openFileInput(file);
			} catch (FileNotFoundException fnfe) {
			}
			break;
		case 4:
			AssetManager am = GameController.activity.getResources().getAssets();
			if (am != null) {
				try {
					is = am.open(file);
				} catch (Exception exception) {
				}
			}
			break;
		}

		return is;
	}

	/**
	 * Read a binary file from a specified stream
	 * @param fileName - Location of file
	 * @param values - Table to store values into
	 * @param mode - Data source type, see {@link #openStream(String, int)}
	 * @return Index of first node read into the table, or negative error code for 
	 * <br>-1 - File too small to hold the checksum trailer
	 * <br>-2 - File does not exist, could not be accessed or failed while reading
	 * <br>-4 - Maximum hierarchy exceeded
	 * <br>-5 - Could not fully read stream into buffer
	 * <br>-6 - Invalid data type marker found
	 * <br>-7 - CRC16 does not match
	 * <br>-8 - CRC32 does not match
	 */
	public static int readFile(String fileName, ObjectTree values, int mode) {
		char rootIndex = (char) noIndex;
		int exception = 0;

		InputStream fin = null;
		try {
			fin = openStream(fileName, mode);

			if (fin == null) {
				return -2;
			}

			// The available byte count is taken as the whole file length: the body is size - 18
			// bytes and the last 18 are the trailer.
			int size = fin.available();

			// A file of exactly 18 bytes holds only a trailer and is rejected as well.
			if (size <= 18) {
				fin.close();
				return -1;
			}

			// trailer: crc16 (2 bytes) + type counts (12 bytes) + crc32 xor crc16 (4 bytes)
			fin.skip((size - 18));
			readFully(fin, scratch, 0, 2);
			char crc16written = readChar(scratch, 0);
			readFully(fin, buffer, 0, 12);
			int crc16intermediate = crc16(buffer, 0, 12);
			// The CRC16 covers only the 12 count bytes. The body is checked separately by the
			// CRC32 before anything is put into the table.
			if (crc16intermediate == crc16written) {
				for (int i = 0; i < 6; i++) {
					counts[i] = readChar(buffer, i * 2);
				}
				readFully(fin, scratch, 0, 4);

				// The stored word is CRC32 XOR the trailer's CRC16, so XORing the stored CRC16
				// back in recovers the body CRC32.
				int crc32written = crc16written;
				crc32written ^= readInt(scratch, 0);

				fin.close();

				// A stream cannot be rewound, so it is reopened for each pass: trailer, then CRC32
				// over the body, then parsing.
				fin = openStream(fileName, mode);
				rootIndex = (char) noIndex;
				crc.reset();
				int readBytes = 0;
				int toRead = (size - 18);
				while (toRead > 0) {
					readBytes = (buffer.length > toRead ? toRead : buffer.length);
					if (readFully(fin, buffer, 0, readBytes) != readBytes) {
						exception = -5;// couldn't fully read stream into buffer
						break;
					}
					toRead -= readBytes;
					crc.update(buffer, 0, readBytes);
				}
				fin.close();

				int crc32intermediate = (int) crc.getValue();

				if (exception == 0 && crc32written == crc32intermediate) {
					// Count order is 0 ints, 1 bytes, 2 bools, 3 floats, 4 strings, 5 nodes, as
					// tallied by writeNode. Sizing happens before the parse pass.
					if (!values.hasRoomFor(counts)) {
						values.setRange(counts[0], counts[1], counts[2], counts[3], counts[4], counts[5], true);
					}
					fin = openStream(fileName, mode);

					if (fin == null) {
						return -2;
					}

					// Level 0 stays noIndex, so top-level values are stored with no parent. Each
					// node header pushes a level and each end marker pops one.
					for (int i = 0; i < hierarchy.length; i++) {
						hierarchy[i] = (char) noIndex;
					}

					int hierarchyPos = 0;
					toRead = (size - 18);
					int wrote = 0;// bytes of an incomplete entry kept from the previous read
					rootIndex = (char) noIndex;
					while (toRead > 0) {
						// Only the free space after the carried-over bytes is filled, and never
						// more than what remains of the body.
						readBytes = Math.min(buffer.length - wrote, toRead);

						if (readFully(fin, buffer, wrote, readBytes) != readBytes) {
							exception = -5;// couldn't fully read stream into buffer
							break;
						}
						toRead -= readBytes;
						int bound = (readBytes + wrote);
						int index = 0;
						while (true) {
							if (index >= bound) {
								wrote = 0;
								break;
							}

							byte type = buffer[index];
							// Markers run from 1 to 11. Anything else means parsing is out of
							// step, and it stops with -6.
							if (type < 1 || type > 11) {
								wrote = 0;
								exception = -6;
								break;
							}

							//each total value = type marker + slot key + payload
							int increment = 0;
							// Fixed sizes: int or float is 2 + 4, byte or bool is 2 + 1, a node
							// header is 2 + a 2-byte child count, an end marker is 2, a float pair
							// is 2 + 8 and a float quad is 2 + 16.
							switch (type) {
							case 1:
							case 4:
								increment = 6;
								break;
							case 2:
							case 3:
								increment = 3;
								break;
							case 6:
								increment = 4;
								break;
							case 7:
								increment = 2;
								break;
							case 8:
								increment = 10;
								break;
							case 9:
								increment = 18;
								break;
							}
							// Strings, byte arrays and int arrays keep their element count in the
							// third byte, so their size is known only once three bytes are
							// present. For example, a 3-character string takes 3 + 3 = 6 bytes and
							// an int array of 5 takes 3 + 20 = 23.
							if (increment == 0 && bound - index >= 3) {
								switch (type) {
								case 5:
								case 11:
									increment = (3 + buffer[index + 2]);
									break;
								case 10:
									increment = (3 + (4 * buffer[index + 2]));
									break;
								}
							}
							// An entry whose size is not yet known, or that runs past the bytes in
							// hand, is moved to the buffer start. The next read fills in after
							// those `wrote` bytes, so every entry must fit in the 1024-byte
							// buffer.
							if ((increment == 0) || (increment > 0 && increment > bound - index)) {
								// incomplete entry, move it to the start of the buffer and complete it with the next read
								System.arraycopy(buffer, index, buffer, 0, bound - index);
								wrote = bound - index;
								break;
							}

							byte key = buffer[index + 1];
							index += 2;

							if (type != 6 && type != 7) {
								int tempIndex;
								switch (type) {
								case 1:
									values.putInt(key, readInt(buffer, index), hierarchy[hierarchyPos]);
									index += 4;// skip entire 4 byte integer
									break;
								case 2:
									values.putByte(key, buffer[index], hierarchy[hierarchyPos]);
									index += 1;
									break;
								case 3:
									// Only a stored 1 reads as true. writeNode writes only 1 or 0.
									values.putBool(key, (buffer[index] == 1), hierarchy[hierarchyPos]);
									index += 1;
									break;
								case 4:
									values.putFloat(key, readFloat(buffer, index), hierarchy[hierarchyPos]);
									index += 4;// skip entire 4 byte float
									break;
								case 5:
									values.putString(key, buffer, index + 1, buffer[index], hierarchy[hierarchyPos]);
									index += (1 + buffer[index]);
									break;
								case 8:
									// Packed pairs, quads and arrays become a child slot under the
									// current node, with every element stored under the same key.
									tempIndex = values.setSlot(key, hierarchy[hierarchyPos], 2);

									values.putFloat(key, readFloat(buffer, index), tempIndex);
									values.putFloat(key, readFloat(buffer, index + 4), tempIndex);

									index += 8;
									break;
								case 9:
									tempIndex = values.setSlot(key, hierarchy[hierarchyPos], 4);

									values.putFloat(key, readFloat(buffer, index), tempIndex);
									values.putFloat(key, readFloat(buffer, index + 4), tempIndex);
									values.putFloat(key, readFloat(buffer, index + 8), tempIndex);
									values.putFloat(key, readFloat(buffer, index + 12), tempIndex);

									index += 16;
									break;
								case 10:
									tempIndex = values.setSlot(key, hierarchy[hierarchyPos], buffer[index]);
									for (int l = 0; l < buffer[index]; l++) {
										values.putInt(key, readInt(buffer, index + 1 + (l * 4)), tempIndex);
									}
									index += (1 + buffer[index] * 4);
									break;
								case 11:
									tempIndex = values.setSlot(key, hierarchy[hierarchyPos], buffer[index]);
									for (int l = 0; l < buffer[index]; l++) {
										values.putByte(key, buffer[index + 1 + l], tempIndex);
									}
									index += (1 + buffer[index]);
									break;
								}
								continue;
							}

							if (type == 7) {
								hierarchy[hierarchyPos] = (char) noIndex;// ascend
								hierarchyPos--;
								continue;
							}

							// With 15 slots and level 0 reserved, at most 14 nodes can be nested.
							if (hierarchyPos == hierarchy.length - 1) {
								log("Maximum hierarchy inlay (" + hierarchy.length + ") exceeded");
								wrote = 0;
								exception = -4;
								break;
							}
							char possible = readChar(buffer, index);
							index += 2;
							// A top-level node goes through findSlot, while nested nodes are set
							// under the enclosing node with setSlot. The two bytes read are the
							// child count that writeNode wrote.
							if (hierarchyPos == 0) {
								hierarchy[++hierarchyPos] = (char) values.findSlot(key, possible);
							} else {
								hierarchy[++hierarchyPos] = (char) values.setSlot(key, hierarchy[hierarchyPos - 1], possible);
							}
							// The first node opened becomes the return value. If the body holds no
							// node, the result is 65535.
							if (rootIndex == (char) noIndex) {
								rootIndex = hierarchy[hierarchyPos];
							}
						}
						if (exception != 0) {
							break;
						}
					}
					fin.close();
				} else if (exception == 0) {
					exception = -8;
				}
			} else {
				exception = -7;
			}
		} catch (Exception e) {
			e.printStackTrace();
			exception = -2;
		}

		// On success the char root index (0 to 65535) is returned, which can never collide with
		// the negative error codes.
		if (exception != 0) {
			if (fin != null) {
				try {
					fin.close();
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		} else
			exception = rootIndex;

		return exception;
	}

	/**
	 * Flushes when the pending bytes plus the next entry would reach the buffer length. CRC32 is
	 * fed exactly the bytes written, in order, so it matches what readFile recomputes over the
	 * body.
	 */
	private static int flushBuffer(int wrote, int toBeFlushed, FileOutputStream fout) {
		if (wrote + toBeFlushed >= buffer.length) {
			try {
				crc.update(buffer, 0, wrote);
				fout.write(buffer, 0, wrote);
			} catch (IOException ioe) {
				throw new RuntimeException(ioe);
			}

			wrote = 0;
		}
		return wrote;
	}

	/**
	 * Writes one value, or one node with all its children, into the shared buffer starting at
	 * `written`, and returns the new fill level.
	 */
	private static int writeNode(int nodeIndex, ObjectTree values, FileOutputStream fout, int written) {
		if (values.types[nodeIndex] == 6) {
			int wroteFully = written;
			byte primaryValueType = 0;
			byte wroteType = 0;
			boolean compress = true;
			int counter = 0;
			// children of one value type with the parent's extra byte are written as a compact array
			for (int i = values.typeOf(nodeIndex); i != noIndex && compress; i = values.reserve(nodeIndex, i)) {
				char refIndex = values.lookup(nodeIndex, i);
				if (primaryValueType == 0) {
					primaryValueType = values.types[refIndex];
				} else if (primaryValueType == values.types[refIndex] && values.types[refIndex] != 0) {
					compress = true;
				} else {
					compress = false;
				}

				if (values.extraBytes[refIndex] != values.extraBytes[nodeIndex]) {
					compress = false;
				}

				counter = (compress ? counter + 1 : counter);
			}
			// An empty node is written in full form. Packing applies to exactly 2 floats (pair),
			// exactly 4 floats (quad), or 1 to 127 ints or bytes (the count is one signed byte).
			// Every other case falls back to full form.
			if (counter < 1)
				compress = false;
			else if (compress) {
				if (counter == 2 && primaryValueType == 4) {
					wroteType = 8;
				} else if (counter == 4 && primaryValueType == 4) {
					wroteType = 9;
				} else if (primaryValueType == 1 && counter <= Byte.MAX_VALUE) {
					wroteType = 10;
				} else if (primaryValueType == 2 && counter <= Byte.MAX_VALUE) {
					wroteType = 11;
				} else {
					compress = false;
				}
			}

			if (!compress) {
				int increment = 4;//type marker + extra byte + 2 byte length
				wroteFully = flushBuffer(wroteFully, increment, fout);

				buffer[wroteFully++] = 6;
				buffer[wroteFully++] = values.extraBytes[nodeIndex];
				writeChar((char) values.lengthOf(nodeIndex), buffer, wroteFully);
				wroteFully += 2;
				// A node adds one to counts[5] whether packed or not. Packed nodes also add their
				// elements to the int, byte or float counts.
				counts[5]++;
				for (int i = values.typeOf(nodeIndex); i != noIndex; i = values.reserve(nodeIndex, i)) {
					wroteFully = writeNode(values.lookup(nodeIndex, i), values, fout, wroteFully);
				} //each child

				wroteFully = flushBuffer(wroteFully, 2, fout);//end marker + extra byte

				buffer[wroteFully++] = 7;
				buffer[wroteFully++] = values.extraBytes[nodeIndex];
				return wroteFully;
			}

			int increment;

			switch (wroteType) {
			case 8:
				increment = 10;//buffer type + extra byte + 2 * 4
				break;
			case 9:
				increment = 18;//buffer type + extra byte + 4 * 4
				break;
			case 10:
				// For example, three int children take marker + extra byte + count + 3 * 4 = 15
				// bytes.
				increment = (3 + 4 * counter);
				break;
			case 11:
				increment = (3 + counter);
				break;
			default:
				increment = 0;
				break;
			}

			wroteFully = flushBuffer(wroteFully, increment, fout);
			switch (wroteType) {
			case 8:
			case 9:
				buffer[wroteFully++] = wroteType;
				buffer[wroteFully++] = values.extraBytes[nodeIndex];
				for (int i = values.typeOf(nodeIndex); i != noIndex; i = values.reserve(nodeIndex, i)) {
					char refIndex = values.lookup(nodeIndex, i);
					writeFloat(values.pool.floatValues[values.slotIndices[refIndex]], buffer, wroteFully);
					wroteFully += 4;
				}
				if (wroteType == 8) {
					counts[3] += 2;
				} else {
					counts[3] += 4;
				}
				counts[5]++;
				break;
			case 10: {
				buffer[wroteFully++] = wroteType;
				buffer[wroteFully++] = values.extraBytes[nodeIndex];
				byte length = (byte) values.lengthOf(nodeIndex);
				buffer[wroteFully++] = length;
				for (int i = values.typeOf(nodeIndex); i != noIndex; i = values.reserve(nodeIndex, i)) {
					char refIndex = values.lookup(nodeIndex, i);
					writeInt(values.pool.intValues[values.slotIndices[refIndex]], buffer, wroteFully);
					wroteFully += 4;
				}
				counts[0] += length;
				counts[5]++;
				break;
			}
			case 11: {
				buffer[wroteFully++] = wroteType;
				buffer[wroteFully++] = values.extraBytes[nodeIndex];
				byte length = (byte) values.lengthOf(nodeIndex);
				buffer[wroteFully++] = length;
				for (int i = values.typeOf(nodeIndex); i != noIndex; i = values.reserve(nodeIndex, i)) {
					char refIndex = values.lookup(nodeIndex, i);
					buffer[wroteFully++] = values.pool.byteValues[values.slotIndices[refIndex]];
				}
				counts[1] += length;
				counts[5]++;
				break;
			}
			}
			return wroteFully;
		} else {
			int wroteFully = written;
			int increment = 0;
			switch (values.types[nodeIndex]) {
			case 3:
			case 2:
				increment = 3;//type flag byte + extra byte + one byte for datum
				break;
			case 5:
				increment = 3 + values.pool.stringLengths[values.slotIndices[nodeIndex]];//type flag byte + extra byte + byte for string length + string
				break;
			case 1:
			case 4:
				increment = 6;//type flag byte + extra byte + 4 bytes for integer/ float
				break;
			}

			wroteFully = flushBuffer(wroteFully, increment, fout);
			switch (values.types[nodeIndex]) {
			case 1:
				buffer[wroteFully++] = values.types[nodeIndex];
				buffer[wroteFully++] = values.extraBytes[nodeIndex];
				wroteFully += writeInt(values.pool.intValues[values.slotIndices[nodeIndex]], buffer, wroteFully);
				counts[0]++;
				break;
			case 4:
				buffer[wroteFully++] = values.types[nodeIndex];
				buffer[wroteFully++] = values.extraBytes[nodeIndex];
				wroteFully += writeFloat(values.pool.floatValues[values.slotIndices[nodeIndex]], buffer, wroteFully);
				counts[3]++;
				break;
			case 2:
				buffer[wroteFully++] = values.types[nodeIndex];
				buffer[wroteFully++] = values.extraBytes[nodeIndex];
				buffer[wroteFully++] = values.pool.byteValues[values.slotIndices[nodeIndex]];
				counts[1]++;
				break;
			case 3:
				buffer[wroteFully++] = values.types[nodeIndex];
				buffer[wroteFully++] = values.extraBytes[nodeIndex];
				buffer[wroteFully++] = values.pool.boolValues[values.slotIndices[nodeIndex]] ? (byte) 1 : (byte) 0;
				counts[2]++;
				break;
			case 5:
				buffer[wroteFully++] = values.types[nodeIndex];
				buffer[wroteFully++] = values.extraBytes[nodeIndex];
				buffer[wroteFully++] = values.pool.stringLengths[values.slotIndices[nodeIndex]];
				wroteFully += values.pool.copyString(values.slotIndices[nodeIndex], buffer, wroteFully);
				counts[4]++;
				break;
			}

			return wroteFully;
		}
	}

	/**
	 * Write a value table to a file in the storage described in {@link #openStream(String, int)}, modes 2 and 3 only
	 * @param file
	 * @param mode
	 * @param values
	 * @param root
	 * @return Status code, 0 success, non-zero failure
	 * <br>-1 - Can't open file
	 * <br>-2 - Stream error
	 * <br>-3 - Invalid mode
	 */
	public static int writeFile(String file, int mode, ObjectTree values, int root) {
		int error = 0;
		if (mode == 2 || mode == 3) {
			FileOutputStream fout = null;
			try {
				if (mode == 2) {
					fout = new FileOutputStream(file);
				} else {
					// Mode 0 is Context.MODE_PRIVATE, so the file is private to the app and
					// replaced if it already exists.
					fout = GameController.activity.openFileOutput(file, Context.MODE_PRIVATE);
				}
			} catch (IOException ioe) {
				ioe.printStackTrace();
				error = -1;
			} catch (Exception exception) {
				exception.printStackTrace();
				error = -2;
			}

			if (fout == null) {
				error = -2;
			}

			if (error == 0) {
				// The stream is closed whether or not writeStream succeeded.
				error = writeStream(fout, values, root);

				try {
					fout.close();
				} catch (IOException ioe) {
				}
			}
		} else
			error = -3;

		return error;
	}

	/**
	 * Writes a value table to a file output stream, followed by an 18 byte trailer of checksums and type counts
	 * @param fout - Output stream to write to
	 * @param values - Table to be written
	 * @param root - Index of table to start recursion
	 * @return Error code, 0 success, non-zero failure
	 * <br>-1 - Could not complete stream operations
	 * <br>-2 - Any other error while writing
	 */
	public static int writeStream(FileOutputStream fout, ObjectTree values, int root) {
		int error = 0;
		// The counts are static and tallied by writeNode, so they are zeroed before each write.
		for (int i = 0; i < 6; i++) {
			counts[i] = 0;
		}

		int wrote = 0;
		crc.reset();

		try {
			wrote = writeNode(root, values, fout, 0);
			// The remainder of the body is flushed before the buffer is reused for the trailer.
			if (wrote > 0) {
				crc.update(buffer, 0, wrote);
				fout.write(buffer, 0, wrote);
			}

			int crc32code = (int) crc.getValue();
			int crc16code = 0;//placeholder until computed

			// Trailer layout: bytes 0-1 hold the CRC16 of the counts, 2-13 the six 2-byte counts,
			// and 14-17 the CRC32 XOR CRC16. The counts go in first because the CRC16 is computed
			// over them in place.
			for (int i = 0; i < 6; i++) {
				writeChar(counts[i], buffer, 2 + (i * 2));
			}
			crc16code = (int) crc16(buffer, 2, 12);
			writeChar((char) crc16code, buffer, 0);

			// For example, a body CRC32 of 0x12345678 with a CRC16 of 0x00FF is stored as
			// 0x12345687.
			crc32code ^= crc16code;

			writeInt(crc32code, buffer, 14);
			fout.write(buffer, 0, 18);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			error = -1;
		} catch (Exception exception) {
			exception.printStackTrace();
			error = -2;
		}

		return error;
	}

}
