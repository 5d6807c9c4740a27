package game.engine;

public class IndexTable extends ObjectTree
{
    public char[] prev = null;
    public char[] next = null;
    public char[] head = null;
    private char[][] pages;
    private char[] pageCount;
    private char[] cursor;
    private char[] pageKey;
    private byte[] pageType;
    
    public IndexTable() {
        this.pages = new char[3][250];
        this.pageCount = new char[6];
        this.cursor = new char[6];
        this.pageKey = new char[6];
        this.pageType = new byte[6];
        this.allocate(1000, 1000, 1000, 1000, 500, 200);
    }
    
    public IndexTable(final int typeCount, final int extraCount, final int headCount, final int nextCount, final int prevCount, final int indexCount) {
        this.pages = new char[3][250];
        this.pageCount = new char[6];
        this.cursor = new char[6];
        this.pageKey = new char[6];
        this.pageType = new byte[6];
        this.allocate(typeCount, extraCount, headCount, nextCount, prevCount, indexCount);
    }
    
    public void log(final String message) {
        System.out.println(message);
    }
    
    public void allocate(final int typeCount, final int extraCount, final int headCount, final int nextCount, final int prevCount, final int indexCount) {
        if (typeCount + extraCount + headCount + nextCount + prevCount + indexCount > '\ufffe') {
            this.log("Number of elements > 0xfffe!");
            return;
        }
        for (int i = 0; i < 6; ++i) {
            this.pageKey[i] = '\uffff';
            this.pageType[i] = 0;
            this.cursor[i] = '\0';
        }
        this.pool = new ValuePool(typeCount, extraCount, headCount, nextCount, prevCount);
        this.capacity = (char)(typeCount + extraCount + headCount + nextCount + prevCount + indexCount);
        this.defaultChar = '\0';
        this.lastIndex = -1;
        this.size = '\0';
        this.slotIndices = new char[this.capacity];
        this.prev = new char[this.capacity];
        this.next = new char[this.capacity];
        this.head = new char[this.capacity];
        this.altSlotIndices = new char[this.capacity];
        this.types = new byte[this.capacity];
        this.extraBytes = new byte[this.capacity];
        for (int j = 0; j < this.capacity; ++j) {
            this.prev[j] = '\uffff';
            this.next[j] = '\uffff';
            this.head[j] = '\uffff';
            this.altSlotIndices[j] = '\uffff';
        }
    }
    
    @Override
    public void setRange(final int capacity, final int slotIndicesSize, final int altSlotIndicesSize, final int typesSize, final int dataSize, final int extraSize, final boolean keepExisting) {
        if (capacity + slotIndicesSize + altSlotIndicesSize + typesSize + dataSize + extraSize > '\ufffe') {
            this.log("Number of elements > 0xfffe!");
            return;
        }
        char newCapacity;
        if (keepExisting) {
            newCapacity = (char)Math.max(capacity + slotIndicesSize + altSlotIndicesSize + typesSize + dataSize + extraSize, this.lastIndex + 1);
        }
        else {
            newCapacity = (char)(capacity + slotIndicesSize + altSlotIndicesSize + typesSize + dataSize + extraSize);
        }
        final char oldCapacity = this.capacity;
        this.pool.resizeArrays(capacity, slotIndicesSize, altSlotIndicesSize, typesSize, dataSize, keepExisting);
        if (this.capacity == newCapacity) {
            return;
        }
        this.capacity = newCapacity;
        final char[] oldSlotIndices = this.slotIndices;
        final char[] oldPrev = this.prev;
        final char[] oldNext = this.next;
        final char[] oldHead = this.head;
        final char[] oldAltSlotIndices = this.altSlotIndices;
        final byte[] oldTypes = this.types;
        final byte[] oldExtraBytes = this.extraBytes;
        final char oldSize = (char)Math.min(oldCapacity, newCapacity);
        this.slotIndices = new char[this.capacity];
        System.arraycopy(oldSlotIndices, 0, this.slotIndices, 0, oldSize);
        this.prev = new char[this.capacity];
        System.arraycopy(oldPrev, 0, this.prev, 0, oldSize);
        this.next = new char[this.capacity];
        System.arraycopy(oldNext, 0, this.next, 0, oldSize);
        this.head = new char[this.capacity];
        System.arraycopy(oldHead, 0, this.head, 0, oldSize);
        this.altSlotIndices = new char[this.capacity];
        System.arraycopy(oldAltSlotIndices, 0, this.altSlotIndices, 0, oldSize);
        this.types = new byte[this.capacity];
        System.arraycopy(oldTypes, 0, this.types, 0, oldSize);
        this.extraBytes = new byte[this.capacity];
        System.arraycopy(oldExtraBytes, 0, this.extraBytes, 0, oldSize);
        for (int i = oldSize; i < this.capacity; ++i) {
            this.types[i] = 0;
            this.prev[i] = '\uffff';
            this.next[i] = '\uffff';
            this.head[i] = '\uffff';
            this.altSlotIndices[i] = '\uffff';
        }
    }
    
    @Override
    protected char allocateSlot(final byte extra, final int type, final byte poolIndex) {
        if (this.size >= this.capacity) {
            this.log("Number of elements has exceeded maximum");
            return '\uffff';
        }
        if (type != '\uffff' && this.types[type] != 6) {
            return '\uffff';
        }
        // search for a free slot from the hint up, then wrap around to the start
        char slot = (char)this.defaultChar;
        while (slot < this.capacity && this.types[slot] != 0) {
            ++slot;
        }
        if (slot >= this.capacity) {
            slot = '\uffff';
        }
        if (this.defaultChar > '\0' && slot == '\uffff') {
            slot = 0;
            while (slot < this.defaultChar && this.types[slot] != 0) {
                ++slot;
            }
            if (slot >= this.defaultChar) {
                slot = '\uffff';
            }
        }
        if (slot == '\uffff') {
            this.log("Free index for element is not found");
            return '\uffff';
        }
        this.slotIndices[slot] = '\uffff';
        this.altSlotIndices[slot] = (char)type;
        this.types[slot] = poolIndex;
        this.extraBytes[slot] = extra;
        if (this.altSlotIndices[slot] == '\uffff' || this.types[this.altSlotIndices[slot]] == 0) {
            this.prev[slot] = '\uffff';
            this.next[slot] = '\uffff';
        }
        else if (this.head[this.altSlotIndices[slot]] != '\uffff') {
            int insertPos = this.head[this.altSlotIndices[slot]];
            while (this.next[insertPos] != '\uffff') {
                insertPos = this.next[insertPos];
            }
            this.next[insertPos] = (char)slot;
            this.prev[slot] = (char)insertPos;
            this.next[slot] = '\uffff';
        }
        else {
            this.head[this.altSlotIndices[slot]] = (char)slot;
            this.prev[slot] = '\uffff';
            this.next[slot] = '\uffff';
        }
        if (slot < this.capacity - 1) {
            this.defaultChar = (char)(slot + 1);
        }
        if (slot > this.lastIndex) {
            this.lastIndex = (char)slot;
        }
        ++this.size;
        return (char)slot;
    }
    
    @Override
    public int findSlot(final byte extra, final int type) {
        return this.allocateSlot(extra, 65535, (byte)6);
    }
    
    @Override
    public int setSlot(final byte extra, final int slot, final int value) {
        return this.allocateSlot(extra, slot, (byte)6);
    }
    
    public int findNext(final int slot, final byte extra) {
        char result = '\uffff';
        int i = this.head[slot];
        if (i == '\uffff') {
            return result;
        }
        while (this.extraBytes[i] != extra) {
            i = this.next[i];
            if (i == '\uffff') {
                return result;
            }
        }
        return (char)i;
    }
    
    public boolean setPage(final int key, final byte tag, final int page) {
        if (page >= 6) {
            return false;
        }
        this.pageKey[page] = (char)key;
        this.pageType[page] = tag;
        this.pageCount[page] = '\0';
        this.cursor[page] = '\0';
        int child = this.findNext(key, tag);
        if (child == '\uffff') {
            this.pageKey[page] = '\uffff';
            this.pageType[page] = 0;
            return false;
        }
        do {
            if (this.extraBytes[child] == tag) {
                if (page < 3) {
                    this.pages[page][this.pageCount[page]] = (char)child;
                }
                ++this.pageCount[page];
                if (this.pageCount[page] >= '\u00fa') {
                    break;
                }
            }
            child = this.next[child];
        } while (child != '\uffff');
        if (this.pageCount[page] == '\0') {
            this.pageKey[page] = '\uffff';
            this.pageType[page] = 0;
            this.cursor[page] = '\0';
        }
        return this.pageCount[page] > '\0';
    }
    
    public int getPageCount(final int tile) {
        if (tile >= 6 || this.pageKey[tile] == '\uffff' || this.pageType[tile] == 0) {
            return 0;
        }
        return this.pageCount[tile];
    }
    
    public char nextPage(final int i) {
        char result = '\uffff';
        if (this.pageKey[i] == '\uffff' || this.pageType[i] == 0 || this.cursor[i] >= this.pageCount[i] - 1) {
            return result;
        }
        if (i < 3) {
            ++this.cursor[i];
            result = this.pages[i][this.cursor[i]];
        }
        else {
            ++this.cursor[i];
            result = this.getPage(i, this.cursor[i]);
        }
        return result;
    }
    
    public char firstPage(final int i) {
        char result = '\uffff';
        if (this.pageKey[i] == '\uffff' || this.pageType[i] == 0) {
            return result;
        }
        this.cursor[i] = 0;
        if (i < 3) {
            result = this.pages[i][this.cursor[i]];
        }
        else {
            result = this.getPage(i, this.cursor[i]);
        }
        return result;
    }
    
    public char getPage(final int i, final int pos) {
        char result = '\uffff';
        if (this.pageKey[i] == '\uffff' || this.pageType[i] == 0 || pos < 0 || pos >= this.pageCount[i]) {
            return result;
        }
        if (i < 3) {
            return (char)this.pages[i][pos];
        }
        int count = 0;
        int child = this.head[this.pageKey[i]];
        while (true) {
            if (this.extraBytes[child] == this.pageType[i]) {
                if (count == pos) {
                    break;
                }
                ++count;
            }
            child = this.next[child];
            if (child == '\uffff') {
                result = '\uffff';
                return result;
            }
        }
        result = (char)child;
        return result;
    }
    
    @Override
    public int typeOf(final int slot) {
        return this.head[slot];
    }
    
    @Override
    public int reserve(final int slot, final int index) {
        return this.next[index];
    }
    
    @Override
    public char lookup(final int slot, final int radix) {
        return (char)radix;
    }
    
    @Override
    public int lengthOf(final int type) {
        if (type == '\uffff') {
            return 0;
        }
        char li = 0;
        if (this.head[type] == '\uffff') {
            return 0;
        }
        li = '\u0001';
        int i = this.head[type];
        while (this.next[i] != '\uffff') {
            ++li;
            i = this.next[i];
        }
        return li;
    }
}
