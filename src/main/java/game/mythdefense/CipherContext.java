/*
 * Plain holder of fixed-size mutable buffers and counters, which GameHooks creates fresh and
 * passes to profile initialisation.
 */
package game.mythdefense;

public class CipherContext {
	public String name			= "";
	public int length			= 0;
	public int offset			= 0;
	public int[] words			= new int[32];
	public byte[] keyBuffer		= new byte[32];
	public byte[] dataBuffer	= new byte[64];
	public int[] counters		= new int[4];
	public char[] charBuffer	= new char[16];
}
