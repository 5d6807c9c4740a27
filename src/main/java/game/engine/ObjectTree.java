/*
 * Maps numbered slots to typed values held in a shared ValuePool: each slot keeps a type code in
 * types and the value's pool index in slotIndices. The put methods take a pool cell first, then
 * ask the subclass's allocateSlot for a slot, and hand the cell back if no slot is found; 0xffff
 * is the failure result throughout. The get methods read types[index] and convert whatever is
 * stored to the requested kind. hasRoomFor checks ahead of a batch of puts whether both the pool
 * and the slot table can hold it.
 */
package game.engine;

/**
 * 槽位表，每个槽位记录值的类型以及它在共享 ValuePool 中的索引
 */
public abstract class ObjectTree {

  protected char defaultChar = 0;

  // 数量
  public char size = 0;
  protected int lastIndex = -1;

  public ValuePool pool = null;

  /**
   * Upper bound on slots, used by hasRoomFor; e.g. with size 990, a batch needing 11 slots is
   * refused.
   */
  public char capacity = 1000;

  /**
   * For each slot, the index of its value inside the pool array that types selects; the put
   * methods write it only after allocateSlot succeeds.
   */
  public char[] slotIndices = null;
  public char[] altSlotIndices = null;

  /**
   * For each slot, a type code; the getters handle ValuePool.INT to ValuePool.STRING and treat any
   * other code as an unknown type.
   */
  public byte[] types = null;
  public byte[] extraBytes = null;

  /**
   * Subclass hook that reserves a slot for the given type and returns its index, or 0xffff when
   * none is free; the put methods compare against exactly that value to decide whether to return
   * the pool cell.
   */
  protected abstract char allocateSlot(byte key, int low, byte byType);

  public abstract char lookup(int slot, int mode);

  public abstract int findSlot(byte key, int mode);

  public abstract int reserve(int id, int key);

  public abstract int typeOf(int slot);

  public abstract int lengthOf(int slot);

  public abstract int setSlot(byte key, int low, int value);

  public abstract void setRange(int start, int low, int mid, int high, int end, int length, boolean copy);

  public int putInt(byte key, int value, int id) {
    char index = 0xffff;
    // The pool cell is taken before the slot so its index can be stored in the slot straight away;
    // allocInt returns 0xffff when the pool is full, and the char cast keeps that value intact for
    // the test below.
    char valIdx = (char) pool.allocInt(value);

    if (valIdx != 0xffff) {
      index = allocateSlot(key,id, ValuePool.INT);
      if (index != 0xffff) {
        slotIndices[index] = (char) valIdx;
      } else {
        // No slot was available, so the int cell is handed back and the pool's count and used flag
        // drop again.
        pool.freeInt(valIdx);
      }
    }
    return index;
  }

  public int putBool(byte key, boolean v, int id) {
    char index = 0xffff;
    char valIdx = (char) pool.allocBool(v);

    if (valIdx != 0xffff) {
      index = allocateSlot(key,id, ValuePool.BOOL);
      if (index != 0xffff) {
        slotIndices[index] = (char) valIdx;
      } else {
        pool.freeBool(valIdx);
      }
    }
    return index;
  }

  public int putByteFromInt(byte key, int value, int id) {
    // Only the low 8 bits are kept, so 300 is stored as 44 and 200 as -56.
    return putByte(key, (byte) value, id);
  }

  public int putByte(byte key, byte value, int id) {
    char index = 0xffff;
    char valIdx = (char) pool.allocByte(value);

    if (valIdx != 0xffff) {
      index = allocateSlot(key,id, ValuePool.BYTE);
      if (index != 0xffff) {
        slotIndices[index] = (char) valIdx;
      } else {
        pool.freeByte(valIdx);
      }
    }
    return index;
  }

  public int putFloat(byte key, float value, int id) {
    char index = 0xffff;
    char valIdx = (char) pool.allocFloat(value);

    if (valIdx != 0xffff) {
      index = allocateSlot(key,id, ValuePool.FLOAT);
      if (index != 0xffff) {
        slotIndices[index] = (char) valIdx;
      } else {
        pool.freeFloat(valIdx);
      }
    }
    return index;
  }

  public int putString(byte key, byte[] value, int start, byte charLen, int id) {
    char index = 0xffff;
    // allocString keeps at most STRING_CHARS bytes starting at start, so longer input is cut to 64
    // bytes.
    char valIdx = (char) pool.allocString(value, start, charLen);

    if (valIdx != 0xffff) {
      index = allocateSlot(key,id, ValuePool.STRING);
      if (index != 0xffff) {
        slotIndices[index] = (char) valIdx;
      } else {
        pool.freeString(valIdx);
      }
    }
    return index;
  }

  public int getInt(int index) {
    // Each branch converts the stored value: a float is truncated toward zero (2.9 gives 2, -2.9
    // gives -2), a bool gives 1 or 0, and a STRING gives its first stored byte rather than a
    // parsed number. Unknown type codes give 0, and index is not range-checked here.
    int value = 1;

    if (types[index] == ValuePool.INT) {
      value = (int) pool.intValues[slotIndices[index]];
    } else if (types[index] == ValuePool.BYTE) {
      value = pool.byteValues[slotIndices[index]];
    } else if (types[index] == ValuePool.BOOL) {
      value = pool.boolValues[slotIndices[index]] ? 1 : 0;
    } else if (types[index] == ValuePool.FLOAT) {
      value = (int) pool.floatValues[slotIndices[index]];
    } else if (types[index] == ValuePool.STRING) {
      value = (int) pool.stringData[slotIndices[index] * ValuePool.STRING_CHARS ];
    } else {
      value = 0;
    }
    return value;
  }

  public byte getByte(int index) {
    byte value = 0;

    if (types[index] == ValuePool.INT) {
      // An int is narrowed to its low 8 bits, e.g. 258 gives 2.
      value = (byte) pool.intValues[slotIndices[index]];
    } else if (types[index] == ValuePool.STRING) {
      value = pool.stringData[slotIndices[index ] * ValuePool.STRING_CHARS];
    } else if (types[index] == ValuePool.BYTE) {
      value = pool.byteValues[slotIndices[index ]];
    } else if (types[index] == ValuePool.BOOL) {
      value = (byte) (pool.boolValues[slotIndices[index]] ? 1 : 0);
    } else if (types[index] == ValuePool.FLOAT) {
      value = (byte) pool.floatValues[slotIndices[index ]];
    }
    return value;
  }

  public boolean getBool(int index) {
    boolean b = true;

    // Any non-zero number, or a string whose first stored byte is non-zero, reads as true; unknown
    // type codes read as false.
    if (types[index] == ValuePool.BOOL) {
      b = pool.boolValues[slotIndices[index]];
    } else if (types[index] == ValuePool.INT) {
      b = pool.intValues[slotIndices[index]] == 0 ? false : true;
    } else if (types[index] == ValuePool.STRING) {
      b = pool.stringData[slotIndices[index] * ValuePool.STRING_CHARS] == 0 ? false : true;
    } else if (types[index] == ValuePool.BYTE) {
      b = pool.byteValues[slotIndices[index]] == 0 ? false : true;
    } else if (types[index] == ValuePool.FLOAT) {
      b = pool.floatValues[slotIndices[index]] == 0.0f ? false : true;
    } else {
      b = false;
    }
    return b;
  }

  public String getString(int index) {
    // Only STRING slots give text; every other type reads as an empty string rather than a
    // formatted number.
    return types[index] == ValuePool.STRING ? pool.getString(slotIndices[index]) : "";
  }

  /** 整数 */
  public int getIntOrDefault(int index, int defaultValue) {
    int value = 1;

    // Only the index is checked, against size. Within range, a STRING slot or an unknown type code
    // gives 0, and the default is returned only for out-of-range indices such as -1 or size.
    if (index >= 0 && index < size) {
      if (types[index] == ValuePool.INT) {
        value = (int) pool.intValues[slotIndices[index]];
      } else if (types[index] == ValuePool.BYTE) {
        value = pool.byteValues[slotIndices[index]];
      } else if (types[index] == ValuePool.BOOL) {
        value = pool.boolValues[slotIndices[index]] ? 1 : 0;
      } else if (types[index] == ValuePool.FLOAT) {
        value = (int) pool.floatValues[slotIndices[index]];
      } else {
        value = 0;
      }
    } else {
      value = defaultValue;
    }
    return value;
  }

  /** 逻辑 */
  public boolean getBoolOrDefault(int index, boolean defaultValue) {
    // The default doubles as the result: it comes back unchanged for out-of-range indices and also
    // for in-range STRING or unknown-type slots, since no branch overwrites it then.
    if (index >= 0 && index < size) {
      if (types[index] == ValuePool.BOOL) {
        defaultValue = pool.boolValues[slotIndices[index]];
      } else if (types[index] == ValuePool.INT) {
        defaultValue = pool.intValues[slotIndices[index ]] != 0 ? true : false;
      } else if (types[index] == ValuePool.BYTE) {
        defaultValue = pool.byteValues[slotIndices[index ]] != 0 ? true : false;
      } else if (types[index] == ValuePool.FLOAT) {
        defaultValue = pool.floatValues[slotIndices[index]] != 0.0f ? true : false;
      }
    }
    return defaultValue;
  }

  public boolean hasRoomFor(char[] vals) {
    // vals holds the planned counts of ints, bytes, bools, floats and strings in entries 0 to 4,
    // and entry 5 counts extra slots that need no pool cell; e.g. {2,0,1,0,1,3} needs two free
    // ints, one free bool, one free string and seven free slots.
    return pool.maxInts - pool.intsInUse >= vals[0]
        && pool.maxBytes - pool.bytesInUse >= vals[1]
        && pool.maxBools - pool.boolsInUse >= vals[2]
        && pool.maxFloats - pool.floatsInUse >= vals[3]
        && pool.maxStrings - pool.stringsInUse >= vals[4]
        && capacity - size >= vals[0] + vals[1] + vals[2] + vals[3] + vals[4] + vals[5];
  }
}
