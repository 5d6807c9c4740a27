package game.mythdefense;

/**
 * The encoded string table that StringDecoder reads: one entry per string, payload then a 4-byte
 * key. Its content is not part of this source tree, so the table holds no entries and
 * StringDecoder.getString returns "" for every index.
 */
public class ByteTable {
	static public byte[][] tables = new byte[0][];
}
