/*
 * Turns entries of ByteTable.tables into UTF-8 strings. getString copies an entry, minus its last
 * four bytes, into a shared 512-byte buffer and passes those four bytes as the key to xorDecrypt.
 * It then builds the string from the decoded bytes. The lock keeps concurrent callers from sharing
 * the buffer and key arrays at the same time.
 */
package game.mythdefense;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class StringDecoder
{
    private static byte[] lock = new byte[4];
    private static byte[] buffer = new byte[512];
    private static Lock bufferLock = new ReentrantLock();

    /**
     * Each byte i first loses (i+add)*mult - i and is then XORed with the key, which repeats every
     * key length; with add 19 and mult 5, byte 0 loses 95 and byte 1 loses 99.
     */
    public static void xorDecrypt(byte[] data, byte[] encryption_key, int size, int add, int mult)
    {
        boolean empty = true;
        for (byte ek : encryption_key) if (ek != 0) empty = false;
        if (empty) return;
        
        int eklen = encryption_key.length;
        int ms = Math.min(size, data.length);
        for (int i=0, j=0; i<ms; i++)
        {
            data[i] -= (((i+add)*mult) - i);
            data[i] ^= encryption_key[j];
            if (++j >= eklen) j = 0;
        }
    }
    
    public static String getString(int index)
    {
        // Out-of-range indexes and any failure while decoding both give an empty string.
        if (index < 0 || index >= ByteTable.tables.length) return "";
        
        bufferLock.lock();
        
        try
        {
            // the last 4 bytes of each entry are its key
            System.arraycopy(ByteTable.tables[index], ByteTable.tables[index].length-4, lock, 0, 4);
            System.arraycopy(ByteTable.tables[index], 0, buffer, 0, ByteTable.tables[index].length-4);
            int length = ByteTable.tables[index].length-4;
            xorDecrypt(buffer, lock, length, 19, 5);
            return new String(buffer, 0, length, "UTF-8");
        }
        catch (Exception e)
        {
            return "";
        }
        finally
        {
            // Releasing in finally keeps a failed decode from leaving the lock held.
            bufferLock.unlock();
        }
    }

}
