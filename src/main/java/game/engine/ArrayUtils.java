/*
 * Static helpers that copy, enlarge, shorten and join arrays; apart from the case in truncateArray
 * noted below, each returns a new array and leaves its input untouched.
 */
package game.engine;

public class ArrayUtils {
	private static int[] scratch = new int[1];

	public static int[] copyArray(int[] original) {
		int[] results = new int[original.length];
		System.arraycopy(original, 0, results, 0, original.length);
		return results;
	}

	/**
	 * Returns an array copyCount slots longer than original, with the old values at the front and
	 * zeros after; copyCount is the number of added slots, not a count to copy.
	 */
	public static int[] growArray(int[] original, int copyCount) {
		int[] results = new int[original.length + copyCount];
		System.arraycopy(original, 0, results, 0, original.length);
		return results;
	}

	public static String[] growStrings(String[] original, int copyCount) {
		String[] results = new String[original.length + copyCount];
		System.arraycopy(original, 0, results, 0, original.length);
		return results;
	}

	/**
	 * Grows only once, by 64 slots, so loc must be below the old length plus 64; callers must keep
	 * the returned array because it may be a new one.
	 */
	public static int[] setAt(int[] ary, int loc, int value) {
		if (ary.length <= loc) {
			ary = growArray(ary, 64);
		}
		ary[loc] = value;
		return ary;
	}

	public static int[] truncateArray(int[] vals, int maxSize) {
		if (maxSize <= vals.length) {
			int[] results = new int[maxSize];
			System.arraycopy(vals, 0, results, 0, results.length);
			return results;
		}
		return vals;
	}

	public static int[] concatArrays(int[] ary1, int size1, int[] ary2, int size2) {
		int[] results = new int[size1 + size2];
		System.arraycopy(ary1, 0, results, 0, size1);
		System.arraycopy(ary2, 0, results, size1, size2);
		return results;
	}
}
