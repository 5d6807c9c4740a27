/*
 * Fixed-size pools for ints, bytes, bools, floats and strings, each slot handed out and returned
 * by index. Each kind keeps a value array, a used-flag array, an in-use count, a hint where the
 * next free search starts and the highest used index, and its alloc, free and clear methods keep
 * these in step. alloc returns 0xffff when no slot can be given, which is why capacities are
 * capped at 0xfffe. Strings live in fixed cells of STRING_CHARS bytes inside one byte array, with
 * lengths kept separately. setCapacities rebuilds every pool empty, while resizeArrays reallocates
 * arrays and keeps their leading entries.
 */
package game.engine;

public class ValuePool {

  public static final byte INT = 1;
  public static final byte BYTE = 2;
  public static final byte BOOL = 3;
  public static final byte FLOAT = 4;
  public static final byte STRING = 5;

  /**
   * Bytes per string cell; string i occupies stringData[i*64] through stringData[i*64+63], and
   * longer input is cut to this length.
   */
  public static final int STRING_CHARS = 64;

  // 布尔值 (bool slots)
  public boolean[] boolValues = null;
  /**
   * Marks live bool slots; values at unused slots are left stale until the next alloc overwrites
   * them.
   */
  public boolean[] boolUsed   = null;
  public char maxBools = 'd';
  /**
   * Live bool count, compared with maxBools so a full pool is refused before any search.
   */
  public char boolsInUse = 0;

  /**
   * Where the next free search starts; alloc sets it just past the slot it gave out, and free
   * lowers it to any freed slot below it.
   */
  private char freeBoolHint = 0;
  /**
   * Highest bool slot in use, or -1 when none; free walks it down past unused slots.
   */
  public int maxBoolIndex = -1;

  // 字节 (byte slots)
  public byte[] byteValues = null;
  public boolean[] byteUsed = null;
  public char maxBytes = 'd';
  public char bytesInUse = 0;

  private char freeByteHint = 0;
  public int maxByteIndex = -1;

  // 整数 (int slots)
  public int[] intValues = null;
  public boolean[] intUsed = null;
  public char maxInts = 'd';
  public char intsInUse = 0;

  private char freeIntHint = 0;
  public int maxIntIndex = -1;

  // 浮点数 (float slots)
  public float[] floatValues = null;
  public boolean[] floatUsed = null;
  public char maxFloats = 'd';
  public char floatsInUse = 0;

  private char freeFloatHint = 0;
  public int maxFloatIndex = -1;

  // 字符串 (string slots)
  public byte[] stringData = null;      // 字符数据 (string char storage)
  /**
   * Stored length of each string cell, at most 64, which fits a signed byte.
   */
  public byte[] stringLengths = null;   // 字符数 (string length)
  private boolean[] stringUsed = null;      // Indicates if string slot is used.
  public char maxStrings = 20;
  public char stringsInUse = 0;

  private char freeStringHint = 0;
  public int maxStringIndex = -1;

  private int spareA = 0;
  private int spareB = 0;
  private byte spareC = 0;
  private int spareD = 0;

  /**
   * Errors are only printed; callers learn of a failure from the 0xffff result or from a pool left
   * unchanged.
   */
  public void log(String s) {
    System.out.println(s);
  }

  public ValuePool() {
    // 默认容量
    setCapacities(100, 100, 100, 100, 20);
  }

  public ValuePool(int ints, int bytes, int bools, int floats, int strs) {
    setCapacities(ints, bytes, bools, floats, strs);
  }

  public void setCapacities(int ints, int bytes, int bools, int floats, int strs) {
    // Capacities are capped at 0xfffe so that 0xffff, the failure result of every alloc, can never
    // be a real index; if any capacity is too large, nothing is changed at all.
    if (ints > 0xfffe || bytes > 0xfffe || bools > 0xfffe || floats > 0xfffe || strs > 0xfffe) {
      log("Number of vals > 0xfffe!");
    } else {
      maxBools = (char) bools;
      maxInts = (char) ints;
      maxBytes = (char) bytes;
      maxFloats = (char) floats;
      maxStrings = (char) strs;

      spareA = 0;
      spareB = 0;
      spareC = 0;
      spareD = 0;

      // 布尔值 (bool slots)
      boolValues = new boolean[maxBools];
      boolUsed = new boolean[maxBools];
      boolsInUse = 0;
      maxBoolIndex = -1;
      freeBoolHint = 0;

      // 字节 (byte slots)
      byteValues = new byte[maxBytes];
      byteUsed = new boolean[maxBytes];
      bytesInUse = 0;
      maxByteIndex = -1;
      freeByteHint = 0;

      // 整数 (int slots)
      intValues = new int[maxInts];
      intUsed = new boolean[maxInts];
      intsInUse = 0;
      maxIntIndex = -1;
      freeIntHint = 0;

      // 浮点数 (float slots)
      floatValues = new float[maxFloats];
      floatUsed = new boolean[maxFloats];
      floatsInUse = 0;
      maxFloatIndex = -1;
      freeFloatHint = 0;

      // 字符串 (string slots)
      stringData = new byte[maxStrings * STRING_CHARS];
      stringLengths = new byte[maxStrings];
      stringUsed = new boolean[maxStrings];
      stringsInUse = 0;
      maxStringIndex = -1;
      freeStringHint = 0;
    }
  }

  public void resizeArrays(int newInts, int newBytes, int newBools,
      int newFloats, int newStrs, boolean keepValues) {
    char ints = (char) newInts;
    char bytes = (char) newBytes;
    char bools = (char) newBools;
    char floats = (char) newFloats;
    char strings = (char) newStrs;

    // keepValues raises each size to at least one past its highest used index, so no live slot is
    // cut; e.g. maxIntIndex 57 with newInts 30 gives 58.
    if (keepValues) {
      ints = (char) Math.max(ints, maxIntIndex + 1);
      bytes = (char) Math.max(newBytes, maxByteIndex + 1);
      bools = (char) Math.max(newBools, maxBoolIndex + 1);
      floats = (char) Math.max(newFloats, maxFloatIndex + 1);
      strings = (char) Math.max(newStrs, maxStringIndex + 1);
    }

    // Arrays are rebuilt only for kinds whose size changes. The first min(old, new) values and
    // flags are copied, while counts, hints and highest indices are left as they are.
    if (maxInts != ints) {
      char oldMaxInts = maxInts;
      char keepVals;

      this.maxInts = (char) ints;
      keepVals = (char) Math.min(oldMaxInts, this.maxInts);

      int[] oldIntValues = this.intValues;

      this.intValues = new int[this.maxInts];
      System.arraycopy(oldIntValues, 0, this.intValues, 0, keepVals);

      boolean[] oldIntUsed = this.intUsed;

      this.intUsed = new boolean[this.maxInts];
      System.arraycopy(oldIntUsed, 0, this.intUsed, 0, keepVals);
    }

    if (maxBytes != bytes) {
      char oldMaxBytes = this.maxBytes;
      char keepVals;

      this.maxBytes = (char) bytes;
      keepVals = (char) Math.min(oldMaxBytes, this.maxBytes);

      byte[] oldByteValues = this.byteValues;

      this.byteValues = new byte[this.maxBytes];
      System.arraycopy(oldByteValues, 0, this.byteValues, 0, keepVals);

      boolean[] oldByteUsed = this.byteUsed;

      this.byteUsed = new boolean[this.maxBytes];
      System.arraycopy(oldByteUsed, 0, this.byteUsed, 0, keepVals);
    }

    if (maxBools != bools) {
      char oldMaxBools = this.maxBools;
      char keepVals;

      this.maxBools = (char) bools;
      keepVals = (char) Math.min(oldMaxBools, this.maxBools);

      boolean[] oldBoolValues = this.boolValues;

      this.boolValues = new boolean[this.maxBools];
      System.arraycopy(oldBoolValues, 0, this.boolValues, 0, keepVals);

      boolean[] oldBoolUsed = this.boolUsed;

      this.boolUsed = new boolean[this.maxBools];
      System.arraycopy(oldBoolUsed, 0, this.boolUsed, 0, keepVals);
    }

    if (maxFloats != floats) {
      char oldMaxFloats = this.maxFloats;
      char keepVals;

      this.maxFloats = (char) floats;
      keepVals = (char) Math.min(oldMaxFloats, this.maxFloats);

      float[] oldFloatValues = this.floatValues;

      this.floatValues = new float[this.maxFloats];
      System.arraycopy(oldFloatValues, 0, this.floatValues, 0, keepVals);

      boolean[] oldFloatUsed = this.floatUsed;

      this.floatUsed = new boolean[this.maxFloats];
      System.arraycopy(oldFloatUsed, 0, this.floatUsed, 0, keepVals);
    }

    if (maxStrings != strings) {
      char oldMaxStrings = this.maxStrings;
      char keepVals;

      this.maxStrings = (char) strings;
      keepVals = (char) Math.min(oldMaxStrings, this.maxStrings);

      byte[] oldStringData = this.stringData;

      this.stringData = new byte[this.maxStrings * STRING_CHARS];
      // String data is copied in whole 64-byte cells, one per kept string.
      System.arraycopy(oldStringData, 0, this.stringData, 0, keepVals * 64);

      boolean[] oldStringUsed = stringUsed;

      stringUsed = new boolean[this.maxStrings];
      System.arraycopy(oldStringUsed, 0, stringUsed, 0, keepVals);

      byte[] oldStringLengths = this.stringLengths;

      this.stringLengths = new byte[this.maxStrings];
      System.arraycopy(oldStringLengths, 0, this.stringLengths, 0, keepVals);
    }
  }


  // 布尔值 (BOOLEAN)

  public void clearBools() {
    // Zeroes values and flags and resets the count, highest index and hint, returning the bool
    // pool to its freshly built state.
    for (int i = 0; i < maxBools; i++) {
      boolValues[i] = false;
    }
    for (int i = 0; i < maxBools; i++) {
      boolUsed[i] = false;
    }
    boolsInUse = 0;
    maxBoolIndex = -1;
    freeBoolHint = 0;
  }

  public void freeBool(int index) {
    // Indices at or above maxBools are logged and ignored. Freeing a slot that is not in use
    // changes nothing, so a double free does not lower the count twice.
    if (index >= maxBools) {
      log("Bool index is out of range");
    } else {
      if (boolUsed[index] == true) {
        boolUsed[index] = false;

        // 更新提示
        if (index < freeBoolHint) {
          freeBoolHint = (char) index;
        }
        // 更新最大值
        if (maxBoolIndex == index) {
          // The highest index moves down past every unused slot; e.g. with slots 0 and 3 in use
          // and slots 1 and 2 free, freeing 3 leaves it at 0.
          while (maxBoolIndex > -1 && boolUsed[maxBoolIndex] == false) {
            maxBoolIndex--;
          }
        }
        // The guard keeps the char count from wrapping below zero.
        if (boolsInUse > 0) {
          boolsInUse--;
        }
      }
    }
  }

  public int allocBool(boolean b) {
    int idx = 0xffff;

    if (boolsInUse < maxBools) {
      // The first pass searches from the hint to the end; the second pass below searches from 0 up
      // to the hint, so every slot is tried once. E.g. with maxBools 4, slots 0, 1 and 3 used and
      // a hint of 3, the first pass fails and the second finds 2.
      idx = freeBoolHint;
      while (idx < maxBools && boolUsed[idx] == true) {
        idx++;
      }
      if (idx >= maxBools) {
        idx = 0xffff;
      }

      if (freeBoolHint > 0 && idx == 0xffff) {
        idx = 0;
        while (idx < freeBoolHint && boolUsed[idx] == true) {
          idx++;
        }
        if (idx >= freeBoolHint) {
          idx = 0xffff;
        }
      }

      if (idx != 0xffff) {
        boolValues[idx] = b;
        boolUsed[idx] = true;

        // 更新提示
        if (idx < maxBools - 1) {
          freeBoolHint = (char) (idx + 1);
        }
        if (idx > maxBoolIndex) {
          maxBoolIndex = (char) idx;
        }
        boolsInUse++;
      } else {
        log("Free index for boolean is not found");
      }
    } else {
      log("Number of booleans has exceeded maximum");
    }
    return idx;
  }

  // 字节 (BYTE)

  public void clearBytes() {
    // Same reset as clearBools, applied to the byte pool.
    for (int i = 0; i < maxBytes; i++) {
      byteValues[i] = 0;
    }
    for (int i = 0; i < maxBytes; i++) {
      byteUsed[i] = false;
    }
    bytesInUse = 0;
    maxByteIndex = -1;
    freeByteHint = 0;
  }

  public void freeByte(int index) {
    // Out-of-range indices, such as 0xffff from a failed allocByte, are logged and ignored.
    if (index >= maxBytes) {
      log("Byte index is out of range");
    } else {
      if (byteUsed[index] == true) {
        byteUsed[index] = false;

        // 更新提示
        if (index < freeByteHint) {
          freeByteHint = (char) index;
        }
        // 更新最大值
        if (maxByteIndex == index) {
          while (maxByteIndex > -1 && byteUsed[maxByteIndex] == false) {
            maxByteIndex--;
          }
        }
        if (bytesInUse > 0) {
          bytesInUse--;
        }
      }
    }
  }

  public int allocByte(byte b) {
    int idx = 0xffff;

    // Same two-pass search as allocBool: from freeByteHint to maxBytes, then from 0 up to the
    // hint.
    if (bytesInUse < maxBytes) {
      idx = freeByteHint;
      while (idx < maxBytes && byteUsed[idx] == true) {
        idx++;
      }
      if (idx >= maxBytes) {
        idx = 0xffff;
      }
      if (freeByteHint > 0 && idx == 0xffff) {
        idx = 0;
        while (idx < freeByteHint && byteUsed[idx] == true) {
          idx++;
        }
        if (idx >= freeByteHint) {
          idx = 0xffff;
        }
      }
      if (idx != 0xffff) {
        byteValues[idx] = b;
        byteUsed[idx] = true;

        // 更新提示
        if (idx < maxBytes - 1) {
          freeByteHint = (char) (idx + 1);
        }
        // Keeps maxByteIndex at the highest live slot, which resizeArrays relies on when
        // keepValues is set.
        if (idx > maxByteIndex) {
          maxByteIndex = (char) idx;
        }
        bytesInUse++;
      } else {
        log("Free index for byte is not found");
      }
    } else {
      log("Number of bytes has exceeded maximum");
    }
    return idx;
  }

  // 整数 (INTEGER)

  public void clearInts() {
    for (int i = 0; i < maxInts; i++) {
      intValues[i] = 0;
    }
    for (int i = 0; i < maxInts; i++) {
      intUsed[i] = false;
    }
    intsInUse = 0;
    maxIntIndex = -1;
    freeIntHint = 0;
  }

  public void freeInt(int index) {
    // Out-of-range indices, including 0xffff from a failed allocInt, are logged and ignored; a
    // slot already free is left alone.
    if (index >= maxInts) {
      log("Int index is out of range");
    } else {
      if (intUsed[index] == true) {
        intUsed[index] = false;

        // 更新提示
        if (index < freeIntHint) {
          freeIntHint = (char) index;
        }
        // 更新最大值
        if (maxIntIndex == index) {
          while (maxIntIndex > -1 && intUsed[maxIntIndex] == false) {
            maxIntIndex--;
          }
        }
        if (intsInUse > 0) {
          intsInUse--;
        }
      }
    }
  }

  public int allocInt(int i) {
    int idx = 0xffff;

    if (intsInUse < maxInts) {
      // The search starts at the hint rather than at 0, so after a run of allocations the next one
      // usually finds a free slot immediately.
      idx = freeIntHint;

      while (idx < maxInts && intUsed[idx] == true) {
        idx++;
      }
      if (idx >= maxInts) {
        idx = 0xffff;
      }

      if (freeIntHint > 0 && idx == 0xffff) {
        idx = 0;
        while (idx < freeIntHint && intUsed[idx] == true) {
          idx++;
        }
        if (idx >= freeIntHint) {
          idx = 0xffff;
        }
      }
      if (idx != 0xffff) {
        intValues[idx] = i;
        intUsed[idx] = true;

        // 更新提示
        if (idx < maxInts - 1) {
          freeIntHint = (char) (idx + 1);
        }
        if (idx > maxIntIndex) {
          maxIntIndex = (char) idx;
        }
        intsInUse++;
      } else {
        log("Free index for int is not found");
      }
    } else {
      log("Number of ints has exceeded maximum");
    }
    return idx;
  }

  // 浮点数 (FLOAT)

  public void clearFloats() {
    for (int i = 0; i < maxFloats; i++) {
      floatValues[i] = 0.0f;
    }
    for (int i = 0; i < maxFloats; i++) {
      floatUsed[i] = false;
    }
    floatsInUse = 0;
    maxFloatIndex = -1;
    freeFloatHint = 0;
  }

  public void freeFloat(int index) {
    // Out-of-range indices are logged and ignored; only a slot currently in use lowers the count
    // and may move the hint and highest index.
    if (index >= maxFloats) {
      log("float index is out of range");
    } else {
      if (floatUsed[index] == true) {
        floatUsed[index] = false;

        // 更新提示
        if (index < freeFloatHint) {
          freeFloatHint = (char) index;
        }
        // 更新最大值
        if (maxFloatIndex == index) {
          while (maxFloatIndex > -1 && floatUsed[maxFloatIndex] == false) {
            maxFloatIndex--;
          }
        }
        if (floatsInUse > 0) {
          floatsInUse--;
        }
      }
    }
  }

  /**
   * Stores f in the first free float slot found by the two-pass search and returns its index, or
   * 0xffff if the pool is full or no free slot is found.
   */
  public int allocFloat(float f) {
    int idx = 0xffff;

    if (floatsInUse < maxFloats) {
      idx = freeFloatHint;
      while (idx < maxFloats && floatUsed[idx] == true) {
        idx++;
      }
      if (idx >= maxFloats) {
        idx = 0xffff;
      }
      if (freeFloatHint > 0 && idx == 0xffff) {
        idx = 0;
        while (idx < freeFloatHint && floatUsed[idx] == true) {
          idx++;
        }
        if (idx >= freeFloatHint) {
          idx = 0xffff;
        }
      }
      if (idx != 0xffff) {
        floatValues[idx] = f;
        floatUsed[idx] = true;

        // 更新提示
        if (idx < maxFloats - 1) {
          freeFloatHint = (char) (idx + 1);
        }
        if (idx > maxFloatIndex) {
          maxFloatIndex = (char) idx;
        }
        floatsInUse++;
      } else {
        log("Free index for float is not found");
      }
    } else {
      log("Number of floats has exceeded maximum");
    }
    return idx; 
  }

  // 字符串 (STRING)

  public void clearStrings() {
    // Clears flags, lengths and every byte of every cell, so old text cannot show through a later
    // shorter string.
    for (int i = 0; i < maxStrings; i++) {
      stringUsed[i] = false;
    }
    for (int i = 0; i < maxStrings; i++) {
      stringLengths[i] = 0;
    }
    for (int i = 0; i < maxStrings * STRING_CHARS; i++) {
      stringData[i] = 0;
    }
    stringsInUse = 0;
    maxStringIndex = -1;
    freeStringHint = 0;
  }

  public int allocString(byte[] strData, int start, int charLen) {
    int idx = 0xffff;

    // Full-pool check; allocString then uses the same two-pass search as the other kinds.
    if (stringsInUse < maxStrings) {
      idx = freeStringHint;

      // 遍历找到 空闲索引
      while (idx < maxStrings && stringUsed[idx] == true) {
        idx++;
      }
      if (idx >= maxStrings) {
        idx = 0xffff;
      }
      // 从头遍历找到
      if (freeStringHint > 0 && idx == 0xffff) {
        idx = 0;
        while (idx < freeStringHint && stringUsed[idx] == true) {
          idx++;
        }
        if (idx >= freeStringHint) {
          idx = 0xffff;
        }
      }
      if (idx != 0xffff) {
        stringUsed[idx] = true;

        // 字符串长度
        charLen = (char) Math.min(STRING_CHARS, charLen);
        stringLengths[idx] = (byte) charLen;

        // 拷贝字符串！
        System.arraycopy(strData, start, stringData, idx * STRING_CHARS, charLen);

        // 更新提示
        if (idx < maxStrings - 1) {
          freeStringHint = (char) (idx + 1);
        }
        // 更新最大值
        if (idx > maxStringIndex) {
          maxStringIndex = (char) idx;
        }
        stringsInUse++;
      } else {
        log("Free index for string is not found");
      }
    } else {
      log("Number of strings has exceeded maximum");
    }
    return idx;
  }

  public int copyString(int fromStr, byte[] outStr, int place) {
    // Copies at most the room left in outStr after place and returns that count; e.g. a 10-byte
    // string copied into a 16-byte array at place 12 copies 4 bytes.
    char len = (char) Math.min(stringLengths[fromStr], outStr.length - place);
    System.arraycopy(stringData, fromStr * STRING_CHARS, outStr, place, len);
    return len;
  }

  public String getString(int strIdx) {
    // Decodes the cell's stored bytes with the platform default charset; a freed cell has length 0
    // and reads as an empty string.
    return new String(stringData, strIdx * STRING_CHARS, stringLengths[strIdx]);
  }

  public void freeString(int idx) {
    // Out-of-range indices, including 0xffff from a failed allocString, are logged and ignored.
    if (idx >= maxStrings) {
      log("Int index is out of range");
    } else {
      if (stringUsed[idx] == true) {
        stringUsed[idx] = false;
        // Only the length is reset; the cell's bytes remain until a later allocString overwrites
        // them.
        stringLengths[idx] = 0;

        // 更新提示
        if (idx < freeStringHint) {
          freeStringHint = (char) idx;
        }
        // 更新最大值
        if (maxStringIndex == idx) {
          while (maxStringIndex > -1 && stringUsed[maxStringIndex] == false) {
            maxStringIndex--;
          }
        }
        if (stringsInUse > 0) {
          stringsInUse--;
        }
      }
    }
  }
}
