/*
 * Keeps a tree of elements in parallel arrays indexed by a char slot number. A types entry of 0
 * marks a free slot and type 6 marks a container. slotIndices of a container points into
 * nextSibling, where its child list is stored as a count followed by child slot numbers, and
 * altSlotIndices records each element's parent. setSlot and findSlot reserve list space and
 * allocate a container through allocateSlot. allocateSlot appends the new element to its parent's
 * list, and typeOf, reserve, lookup and lengthOf walk those lists.
 */
package game.engine;

public class ElementTree extends ObjectTree {
	/**
	 * Counts children appended to lists; nothing shown reads it.
	 */
	private char bCount = 0;
	/**
	 * Next unused position in nextSibling; list space is handed out upward from here and never
	 * reclaimed until reset.
	 */
	private int  nextFree = 0;
	
	// child lists: a count followed by the child indices
	public char[] nextSibling = null;
	/**
	 * Length of nextSibling, the element capacity plus numElements extra positions for child
	 * lists.
	 */
	private int	  capacity2 = 0;
	
	public ElementTree() { initCapacities(1000,1000,1000,1000,500,200); }
	public ElementTree(int numBools, int numBytes, int numInts, int numFloats, int numStrings, int numElements) {
		initCapacities(numBools, numBytes, numInts, numFloats, numStrings, numElements);
	}
	
	public void log(String t) { System.out.println(t); }
	
	public void reset() {
		pool.clearBools();
		pool.clearBytes();
		pool.clearInts();
		pool.clearFloats();
		pool.clearStrings();
		
		defaultChar = 0;
		lastIndex = -1;
		nextFree = 0;
		size = 0;
		// Marks every slot free and every list position empty; 0xffff is the shared "none" marker.
		for (int i = 0; i < capacity; i++) slotIndices[i] = '\uffff';
		for (int i = 0; i < capacity; i++) types[i] = 0;
		for (int i = 0; i < capacity; i++) extraBytes[i] = 0;
		for (int i = 0; i < capacity2; i++) nextSibling[i] = '\uffff';
		for (int i = 0; i < capacity; i++) altSlotIndices[i] = '\uffff';
	}
	public void initCapacities(int numBools, int numBytes, int numInts, int numFloats, int numStrings, int numElements) {
		// The total must stay below 0xffff because that value is reserved as the "none" marker in
		// the char arrays.
		if (numBools+numBytes+numInts+numFloats+numStrings+numElements > 0xfffe) {
			log("Number of elements > 0xfffe!");
			return;
		}
		pool = new ValuePool(numBools, numBytes, numInts, numFloats, numStrings);
		capacity = (char)(numBools+numBytes+numInts+numFloats+numStrings+numElements);
		defaultChar = 0;
		nextFree = 0;
		lastIndex = -1;
		size = 0;
		
		capacity2 = capacity + numElements;
		slotIndices = new char[capacity];
		nextSibling = new char[capacity2];
		altSlotIndices = new char[capacity];
		types = new byte[capacity];
		extraBytes = new byte[capacity];
		for (int i = 0; i < capacity; i++) slotIndices[i] = '\uffff';
		for (int i = 0; i < capacity2; i++) nextSibling[i] = '\uffff';
		for (int i = 0; i < capacity; i++) altSlotIndices[i] = '\uffff';
	}
	@Override
	public void setRange(int numBools, int numBytes, int numInts, int numFloats, int numStrings, int numElements, boolean saveExisting) {
		if (numBools+numBytes+numInts+numFloats+numStrings+numElements > 0xfffe) {
			log("Number of elements > 0xfffe!");
			return;
		}
		// With saveExisting the capacity never drops below lastIndex + 1, so the highest slot in
		// use survives the resize.
		char newCapacity = saveExisting ? 
				(char)Math.max(numBools+numBytes+numInts+numFloats+numStrings+numElements, (int)(lastIndex + 1)) :
				(char)(numBools+numBytes+numInts+numFloats+numStrings+numElements);
		char oldCapacity = capacity;
		pool.resizeArrays(numBools, numBytes, numInts, numFloats, numStrings, saveExisting);
		if (capacity != newCapacity) {
			capacity = newCapacity;
			capacity2 = capacity + numElements;
			char[] tempSlotIndices = slotIndices;
			char[] tempNextSibling = nextSibling;
			char[] tempAltSlotIndices=altSlotIndices;
			byte[] tempTypes 	   = types;
			byte[] tempExtraBytes  = extraBytes;
			// Only the overlapping prefix is copied; new positions become 0xffff, and new types
			// entries stay 0, that is free.
			char saveSize = (char)Math.min(oldCapacity, capacity);
			slotIndices = new char[capacity];
			System.arraycopy(tempSlotIndices, 0, slotIndices, 0, saveSize);
			nextSibling = new char[capacity2];
			int saveSize2 = Math.min(tempNextSibling.length, capacity2);
			System.arraycopy(tempNextSibling, 0, nextSibling, 0, saveSize2);
			altSlotIndices = new char[capacity];
			System.arraycopy(tempAltSlotIndices, 0, altSlotIndices, 0, saveSize);
			types 	    = new byte[capacity];
			System.arraycopy(tempTypes, 0, types, 0, saveSize);
			extraBytes  = new byte[capacity];
			System.arraycopy(tempExtraBytes, 0, extraBytes, 0, saveSize);
			for (int i = saveSize; i < capacity; i++) slotIndices[i] = '\uffff';
			for (int i = saveSize2; i < capacity2; i++) nextSibling[i] = '\uffff';
			for (int i = saveSize; i < capacity; i++) altSlotIndices[i] = '\uffff';
		}
	}
	@Override
	protected char allocateSlot(byte value, int parentIndex, byte type) {
		if (size < capacity) {
			char n = '\uffff';
			// Searches for a free slot starting at defaultChar, which allocation moves just past
			// the last slot handed out.
			for (int i = defaultChar; i < capacity; i++) {
				if (types[i] == 0) {
					n = (char)i;
					break;
				}
			}
			// wrap around to the slots below defaultChar
			if (defaultChar > 0 && n == (char)-1) {
				for (int i = 0; i < defaultChar; i++) {
					if (types[i] == 0) {
						n = (char)i;
						break;
					}
				}
			}
			if (n == '\uffff') {
				log("Free index for element is not found");
				return '\uffff';
			}
			boolean isAvailable = false;
			if (parentIndex != 65535 && types[parentIndex] == 6) {
				// A container with no list yet gets one lazily at nextFree, with its count set to
				// 0.
				if (slotIndices[parentIndex] == '\uffff') {
					slotIndices[parentIndex] = (char)nextFree;
					nextFree++;
					nextSibling[slotIndices[parentIndex]] = 0;
				}
				// The child goes right after the current entries: a list starting at 10 with count
				// 2 holds children at 11 and 12, so the new child lands at 13 if that position is
				// empty and inside capacity2.
				char tN = (char)(slotIndices[parentIndex] + (nextSibling[slotIndices[parentIndex]]) + 1);
				if (tN < capacity2 && nextSibling[tN] == '\uffff') {
					nextSibling[slotIndices[parentIndex]]++;
					nextSibling[tN] = n;
					if (tN >= nextFree) nextFree = tN + 1;
					bCount++;
					isAvailable = true;
				}
			}
			else {
				isAvailable = true;
			}
			if (isAvailable) {
				// A new element starts with no list of its own and records its parent, which is
				// 65535 for a root.
				slotIndices[n] = '\uffff';
				altSlotIndices[n] = (char)parentIndex;
				types[n] = type;
				extraBytes[n] = value;
				if (n < capacity - 1) defaultChar = (char)(n + 1);
				if ((int)n > lastIndex) lastIndex = (int)n;
				size++;
				return n;
			}
			log("Free index for child is not found");
			return '\uffff';
		}
		log("Number of elements has exceeded maximum");
		return '\uffff';
	}

	@Override
	public int findSlot(byte type, int size) {
		// A root container has no parent, shown by 65535.
		return setSlot(type, 65535, size);
	}
	@Override
	public int setSlot(byte type, int slot, int size) {
		// The requested list size plus its count entry must fit in the space left after nextFree.
		if (size > 0 && size >= capacity2 - nextFree) {
			log("Free space for child is not found");
			return 65535;
		}
		// The element is always created as a container of type 6; the type argument is stored as
		// its extra byte.
		char n = allocateSlot(type, (char)slot, (byte)6);
		if (n != '\uffff' && size > 0) {
			// Reserves the list up front: with nextFree 50 and size 4, the count sits at 50,
			// positions 51 to 54 are left for children, and nextFree becomes 55.
			slotIndices[n] = (char)nextFree;
			nextFree++;
			nextSibling[slotIndices[n]] = 0;
			nextFree += size;
		}
		return (int)n;
	}
	@Override
	public int reserve(int index, int index2) {
		// Steps a child iterator: returns the next position while it is below the child count,
		// otherwise 65535.
		boolean isAvailable = types[index] == 6 && slotIndices[index] != '\uffff' && (index2 + 1) < nextSibling[slotIndices[index]];
		if (isAvailable) return (char)(index2 + 1);
		return 65535;
	}
	@Override
	public int typeOf(int index) {
		// Returns 0, the first child position, when the container has children; otherwise returns
		// 65535.
		boolean isAvailable = types[index] == 6 && slotIndices[index] != '\uffff' && nextSibling[slotIndices[index]] != 0;
		if (isAvailable) return 0;
		return 65535;
	}
	@Override
	public char lookup(int index, int index2) {
		// Does no bounds or type check, so index must be a container with a list and index2 must
		// be below lengthOf(index).
		return nextSibling[slotIndices[index] + 1 + index2];
	}
	@Override
	public int lengthOf(int index) {
		return (index != 65535 && types[index] == 6 && slotIndices[index] != '\uffff') ? (int)nextSibling[slotIndices[index]] : 0;
	}
}
