package game.engine;

import android.util.Log;

import app.input.InputEvent;
import app.input.LockGuard;
import game.mythdefense.GameController;
import game.mythdefense.Localization;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Base class for a single game screen/layer in the sprite engine.
 * Manages a set of sprites, buttons, text, and raster text items.
 * Handles input event dispatch, animation updates, rendering order, and resource lifecycle.
 * Subclasses implement {@link #onCreate()}, {@link #onTick(float)}, and {@link #onEvent(InputEvent)}.
 */
public abstract class SpriteLayer {
    /** Filter mode names accepted by the "filter" attribute. */
    public static final String[] FILTER_MODES = {"FLT_POINT", "FLT_LINEAR", "FLT_LINEAR_FORCED"};
    /** Blend mode names accepted by the "blend_mode" attribute. */
    public static final String[] BLEND_MODES = {"BM_COPY", "BM_ADD", "BM_MODULATE", "BM_ALPHA"};

    /** Whether resources have been loaded. */
    protected boolean loaded = false;

    /** Pending input events for deferred processing. */
    private InputEvent[] events = new InputEvent[8];
    /** Number of pending events in the queue. */
    private int eventCount = 0;
    /** Debug name of this layer (from file name). */
    private String name = "";

    /** Active flag of this layer. */
    public boolean active = true;
    /** Array of interactive UI widgets (buttons). */
    public Widget[] buttons = null;
    /** Array of sprite IDs managed by this layer. */
    public int[] sprites = null;
    /** Array of bitmap text objects. */
    public BitmapFont[] texts = null;
    /** Array of raster text objects. */
    public RasterText[] rasterTexts = null;
    /** Rendering order commands (packed type + index). */
    private int[] order = null;

    /** Timestamp of last frame for throttling. */
    private long lastFrameTime = 0;
    /** Locked while resources are being loaded. */
    private LockGuard timer = new LockGuard();

    private int spriteCount = 0;
    private int buttonCount = 0;
    private int textCount = 0;
    private int rasterTextCount = 0;
    private int orderCount = 0;

    /**
     * An empty button array lets dispatchEvent and update run before any file is loaded. The
     * queued event objects are created once here and reused, so queuing never allocates.
     */
    public SpriteLayer() {
        buttons = new Widget[0];
        for (int i = 0; i < events.length; i++)
            events[i] = new InputEvent();
    }

    private void addEvent(int type, int index) {
        // The queue holds at most 8 events; further events are dropped until the next flush.
        if (eventCount > events.length - 1) return;
        // The pointerId field carries the button index for the queued event, not a pointer.
        events[eventCount].pointerId = index;
        events[eventCount].type = type;
        eventCount++;
    }

    private void resetEvents() {
        eventCount = 0;
    }

    /**
     * Throttles frame rate by sleeping to maintain a target frame duration.
     * @param targetFrameRate target frame duration in milliseconds
     */
    public void throttle(int targetFrameRate) {
        // Timing is measured from the end of the previous call, so the measured duration is the
        // frame's work time without the previous sleep.
        long currentTime = System.currentTimeMillis();
        long frameDuration = currentTime - lastFrameTime;
        lastFrameTime = currentTime;
        // Regulate FPS speed
        if (frameDuration > 0 && frameDuration < targetFrameRate) {
            try {
                // An interrupt only shortens the sleep; the exception is swallowed and the frame
                // continues.
                Thread.sleep(targetFrameRate - frameDuration);
            } catch (InterruptedException e) {
            }
        }
        // Reset after sleeping so the next measurement does not include this sleep.
        lastFrameTime = System.currentTimeMillis();
    }

    /** Does nothing by default; subclasses may override. */
    public void onReady() {
    }

    /**
     * Dispatches an input event to buttons and subclass handlers.
     * A button that handles an event of type 1 queues an event of type 11 with its index.
     * @param event the input event to dispatch
     * @return the result of {@link #onEvent(InputEvent)}
     */
    public boolean dispatchEvent(InputEvent event) {
        boolean result = false;
        for (int i = 0; i < buttons.length; i++) {
            if (buttons[i] != null && buttons[i].handleEvent(event)) {
                switch (event.type) {
                    case 1:
                        // Button presses are not handled at once; the queued type-11 event reaches
                        // onEvent on the next flushEvents, after the original event.
                        addEvent(11, i);
                        break;
                }
            }
        }
        result = onEvent(event);
        return result;
    }

    /** Processes all pending queued events by passing them to {@link #onEvent(InputEvent)}. */
    public void flushEvents() {
        // eventCount is read on every pass, so events queued by onEvent during the flush are
        // handled in the same loop, up to the queue capacity.
        for (int i = 0; i < eventCount; i++) {
            onEvent(events[i]);
        }
        resetEvents();
    }

    /**
     * Updates all buttons and calls subclass {@link #onTick(float)} with delta time.
     * @param deltaTime time elapsed since last frame
     */
    public void update(float deltaTime) {
        // Queued events only come from buttons, so with no buttons there is nothing to flush.
        if (buttons.length > 0) {
            for (int i = 0; i < buttons.length; i++) {
                // Only ListItem buttons are updated; a consumed click queues a type-10 event with
                // the button index.
                if (buttons[i] instanceof ListItem) {
                    ListItem button = (ListItem) buttons[i];
                    button.update(deltaTime);
                    if (button.consumeClick())
                        addEvent(10, i);
                }
            }

            flushEvents();
        }
        // onTick runs after queued button events have been delivered.
        onTick(deltaTime);
    }

    /**
     * Advances tween animations for all managed sprites.
     * @param deltaTime time elapsed since last frame
     */
    public void updateSprites(float deltaTime) {
        for (int i = 0; i < sprites.length; i++) {
            // Negative entries are sprites created with an empty path; they have no pool slot and
            // are skipped.
            if (sprites[i] >= 0) SpritePool.advanceTween(sprites[i], deltaTime);
        }
    }

    /** Executes all rendering commands in the order they were loaded. */
    public void runCommands() {
        int commandType, commandId;
        for (int i = 0; i < orderCount; i++) {
            // A command packs the type in the high 16 bits and the index in the low 16 bits. For
            // example 65536 + 3 (0x10003) gives type 0x10000 and index 3, so indexes must stay
            // below 65536.
            commandId = order[i] & 0xFFFF;
            commandType = order[i] & 0xFFFF0000;
            switch (commandType) {
                // 65536 (1 << 16) is a sprite command.
                case 65536:
                    if (sprites[commandId] >= 0) SpritePool.draw(sprites[commandId]);
                    break;
                // 327680 (5 << 16) is a button command.
                case 327680:
                    buttons[commandId].deactivate();
                    break;
                // 131072 (2 << 16) is a bitmap text command.
                case 131072:
                    texts[commandId].render();
                    break;
            }
        }
    }

    /**
     * Places a sprite at the given position.
     * @param index the sprite index within this layer
     * @param posX target X coordinate
     * @param posY target Y coordinate
     */
    public void placeSprite(int index, float posX, float posY) {
        setSpritePosition(index, posX, posY);
        // Draws at once, outside the command order that runCommands follows.
        SpritePool.draw(sprites[index]);
    }

    /**
     * Parses a decimal integer, or returns the default when the value is empty or invalid.
     */
    private static int parseIntOr(String value, int defaultValue) {
        if (value != null && value.length() != 0) {
            // Any parse failure, including overflow or non-digits, falls back to the default.
            try { return Integer.parseInt(value); } catch (Exception e) { }
        }
        return defaultValue;
    }

    private static long parseHexLongOr(String value, long defaultValue) {
        if (value != null && value.length() != 0) {
            // Parsed as a long so an eight-digit ARGB value fits: "FFFFFFFF" gives 4294967295, and
            // the callers' int cast turns it into -1.
            try { return Long.parseLong(value, 16); } catch (Exception e) { }
        }
        return defaultValue;
    }

    /**
     * Allocates internal arrays for sprites, texts, buttons, and rendering order
     * based on the number of each element type found in the XML node list.
     * @param nodes0 XML node list to count element types from
     */
    private void allocateFromNodes(NodeList nodes0) {
        // Calculate number of object types for memory alloc
        int spriteCount = 0, textCount = 0, buttonCount = 0, rasterTextCount = 0;
        // Only element children are counted; text and comment nodes between elements are ignored.
        for (int i = 0; i < nodes0.getLength(); i++) {
            if (nodes0.item(i) instanceof Element) {
                Element element = (Element) nodes0.item(i);
                // Tag names are matched exactly and case-sensitively, and must agree with the tags
                // that parseXmlNode accepts.
                if (element.getNodeName().equals("sprite"))
                    spriteCount++;
                else {
                    if (element.getNodeName().equals("button"))
                        buttonCount++;
                    if (element.getNodeName().equals("text"))
                        textCount++;
                    if (element.getNodeName().equals("rastertext"))
                        rasterTextCount++;
                }
            }
        }
        // Allocate memory block for elements
        sprites = new int[spriteCount];
        texts = new BitmapFont[textCount];
        rasterTexts = new RasterText[rasterTextCount];
        buttons = new Widget[buttonCount];
        // Each element adds at most one command, so the order array can never overflow.
        order = new int[spriteCount + textCount + buttonCount + rasterTextCount];
        // The counters are reset so that parsing fills every array from index 0. They are the next
        // free slot in each array.
        this.spriteCount = this.buttonCount = this.textCount = this.rasterTextCount = orderCount = 0;
    }

    /**
     * Binary counterpart of {@link #allocateFromNodes(NodeList)}. Reads the number of
     * sprite (1), button (39), text (17) and raster text (40) blocks and allocates internal arrays.
     */
    private void allocateFromBinary(IndexTable table, int root) {
        // Calculate number of object types for memory alloc
        table.setPage(root, (byte) 1, 0);
        // Page 1 holds sprite blocks, 39 buttons, 17 texts and 40 raster texts, the same codes
        // that parseBinaryNode handles.
        int spriteCount = table.getPageCount(0);
        table.setPage(root, (byte) 39, 0);
        int buttonCount = table.getPageCount(0);
        table.setPage(root, (byte) 17, 0);
        int textCount = table.getPageCount(0);
        table.setPage(root, (byte) 40, 0);
        int rasterTextCount = table.getPageCount(0);
        // Allocate memory block for elements
        sprites = new int[spriteCount];
        texts = new BitmapFont[textCount];
        rasterTexts = new RasterText[rasterTextCount];
        buttons = new Widget[buttonCount];
        order = new int[spriteCount + textCount + buttonCount + rasterTextCount];
        this.spriteCount = this.buttonCount = this.textCount = this.rasterTextCount = orderCount = 0;
    }

    /**
     * Loads sprite layer resources from an XML or binary sprite file,
     * invokes {@link #onCreate()}, marks as loaded, and garbage collects.
     * @param filePath path to the XML/binary file
     * @return true if the file was loaded successfully
     */
    public boolean load(String filePath) {
        RenderContext.resources.reset();
        // Everything after the last '.' is the extension; a path with no '.' yields the whole
        // path, which is not "xml" and so goes to the binary loader.
        String extension = filePath.substring(filePath.lastIndexOf('.') + 1);
        boolean result = false;
        name = EngineUtils.getFileName(filePath);
        Log.w("GAME_SPRITES", "<" + name + "> before load() >> sprites:" + SpritePool.getCount()
                + " / tex:" + RenderContext.resources.getLoadedCount() + "(size=" + RenderContext.resources.getMemoryUsage() + ")");
        // The lock is held for the whole load and onCreate, and released only after loaded is set.
        timer.lock();
        if (extension.equalsIgnoreCase("xml")) {
            try {
                loadXml(filePath);
                result = true;
            } catch (Exception e) {
                result = false;
            }
        } else { // binary sprite file
            result = loadBinary(filePath);
        }
        // onCreate runs and loaded becomes true even when the file failed to load; callers must
        // check the returned value.
        onCreate();
        loaded = true;
        timer.unlock();
        System.gc();
        return result;
    }

    /**
     * Loads sprites, buttons and texts from a binary sprite file and
     * fills the rendering order from its kind-6 blocks.
     * @param filePath path to the binary sprite file
     * @return true if the file was read successfully
     */
    public boolean loadBinary(String filePath) {
        boolean result = false;
        IndexTable table = new IndexTable(0, 0, 0, 0, 0, 0);
        int root = ResourceCodec.readFile(filePath, table, 4);
        // A negative root means the file could not be read, and the root block must carry code 0.
        // In both cases nothing is allocated and the layer keeps its previous arrays.
        if (root < 0 || table.extraBytes[root] != 0)
            return result;

        allocateFromBinary(table, root);

        // String table of the file
        table.setPage(root, (byte) 4, 0);
        // Page 4 is the file's string table; path fields in blocks are indexes into it.
        String[] stringTable = new String[table.getPageCount(0)];
        char stringIdx = table.firstPage(0);
        int i = 0;
        while (stringIdx != '\uffff') {
            stringTable[i] = table.getString(stringIdx);
            stringIdx = table.nextPage(0);
            i++;
        }

        int page = table.typeOf(root);
        while (page != 65535) {
            int command = 0;
            char element = table.lookup(root, page);
            // Only kind-6 blocks become layer elements; a command of 0 adds no render entry.
            if (element != '\uffff' && table.types[element] == 6) {
                command = parseBinaryNode(table, stringTable, element);
                if (command != 0) {
                    order[orderCount] = command;
                    orderCount++;
                }
            }
            page = table.reserve(root, page);
        }
        result = true;
        return result;
    }

    /**
     * Binary counterpart of {@link #parseXmlNode(Element)} for kind-6 blocks.
     * Builds a sprite, button, text or raster text and returns a render command
     * (type + index) for {@link #runCommands()}, or 0 if none.
     */
    public int parseBinaryNode(IndexTable table, String[] stringTable, int element) {
        int command = 0;
        if (table.types[element] != 6)
            return command;
        // Only sprite (1), text (17), raster text (40) and button (39) blocks are built; any other
        // code returns 0.
        if (table.extraBytes[element] != 1 && table.extraBytes[element] != 17
                && table.extraBytes[element] != 40
                && table.extraBytes[element] != 39)
            return command;

        int spriteIndex = -1;
        String path = "";
        int pathIndex = table.getIntOrDefault(table.findNext(element, (byte) 4), -1);
        // Path field missing, try the second name field.
        if (pathIndex >= 0 && pathIndex < stringTable.length) {
            path = stringTable[pathIndex];
        } else {
            int filenameIndex = table.getIntOrDefault(table.findNext(element, (byte) 32), -1);
            if (filenameIndex >= 0 && filenameIndex < stringTable.length)
                path = stringTable[filenameIndex];
        }

        if (table.extraBytes[element] == 1 || table.extraBytes[element] == 39)
            spriteIndex = createBinarySprite(table, path, element);

        if (table.extraBytes[element] == 1) {
            // The slot is filled even when the sprite ID is -1 (empty path), so sprite indexes
            // still follow block order.
            sprites[spriteCount] = spriteIndex;
            command = 65536 + spriteCount;
            spriteCount++;
        }

        // A button with an empty path gets no widget and no command.
        if (table.extraBytes[element] == 39 && path.length() > 0) {
            buttons[buttonCount] = new ListItem(spriteIndex);
            command = 327680 + buttonCount;
            buttonCount++;
        }

        if (table.extraBytes[element] == 17) {
            // The text index is added to the 2 << 16 type, as in the XML path.
            command = 131072 + createBinaryText(table, path, element);
        }

        if (table.extraBytes[element] == 40)
            command = 262144 + createBinaryRasterText(table, path, element);

        return command;
    }

    /**
     * Creates a sprite from a binary sprite block in an IndexTable.
     * @param path sprite file path
     * @param renderElement index of the block within the table
     * @return sprite ID, or -1 if the path is empty
     */
    public static int createBinarySprite(IndexTable table, String path, int renderElement) {
        int result = -1;
        if (path == null || path.length() == 0)
            return result;

        // The defaults match the XML loader: position and pivot 0, scale 1, one frame, width and
        // height -1 and color -1.
        int xPos = table.getIntOrDefault(table.findNext(renderElement, (byte) 7), 0);
        int yPos = table.getIntOrDefault(table.findNext(renderElement, (byte) 8), 0);
        int pivotX = table.getIntOrDefault(table.findNext(renderElement, (byte) 5), 0);
        int pivotY = table.getIntOrDefault(table.findNext(renderElement, (byte) 6), 0);
        int scaleX = table.getIntOrDefault(table.findNext(renderElement, (byte) 26), 1);
        int scaleY = table.getIntOrDefault(table.findNext(renderElement, (byte) 27), 1);
        int framesPerLine = table.getIntOrDefault(table.findNext(renderElement, (byte) 11), 1);
        int framesTotal = table.getIntOrDefault(table.findNext(renderElement, (byte) 12), 1);
        int width = table.getIntOrDefault(table.findNext(renderElement, (byte) 16), -1);
        int height = table.getIntOrDefault(table.findNext(renderElement, (byte) 15), -1);
        int renderMode = table.getIntOrDefault(table.findNext(renderElement, (byte) 14), 0);
        boolean centerPivot = table.getBoolOrDefault(table.findNext(renderElement, (byte) 28), false);
        float scaleFactor = table.getBoolOrDefault(table.findNext(renderElement, (byte) 9), false) ? RenderContext.scale : 1.0f;

        // Texture location is read only when all four values are present
        table.setPage(renderElement, (byte) 10, 1);
        int locationSize = table.getPageCount(1);
        int[] texLocation = new int[4];
        // Any other count leaves the location at all zeros.
        if (locationSize == 4) {
            int offset = 0;
            char locationIndex = table.firstPage(1);
            while (locationIndex != '\uffff') {
                texLocation[offset] = table.getInt(locationIndex);
                locationIndex = table.nextPage(1);
                offset++;
            }
        }

        boolean unpremultAlpha = table.getBoolOrDefault(table.findNext(renderElement, (byte) 29), false);
        int texStorage = table.getIntOrDefault(table.findNext(renderElement, (byte) 13), 1);
        // -1 is 0xFFFFFFFF, which addSprite unpacks to full alpha and full red, green and blue.
        int color = table.getIntOrDefault(table.findNext(renderElement, (byte) 30), -1);
        int blendMode = table.getIntOrDefault(table.findNext(renderElement, (byte) 2), 0);
        int filter = table.getIntOrDefault(table.findNext(renderElement, (byte) 3), 0);

        result = addSprite(xPos, yPos, pivotX, pivotY, scaleX, scaleY, framesPerLine, framesTotal,
                width, height, renderMode, centerPivot, scaleFactor, texLocation, unpremultAlpha,
                texStorage, color, blendMode, filter, path);
        return result;
    }

    /**
     * Creates every sprite block of a binary sprite file.
     * @param path file or asset path
     * @return sprite IDs, or null if the file could not be read
     */
    public static int[] loadIndexTable(String path) {
        // Unlike load, this builds only the sprites and keeps no layer state; the caller owns the
        // returned IDs. Entries are -1 where a block has no usable path.
        int[] result = null;
        IndexTable table = new IndexTable(0, 0, 0, 0, 0, 0);
        int root = ResourceCodec.readFile(path, table, 4);
        if (root < 0 || table.extraBytes[root] != 0)
            return result;

        // String table of the file
        table.setPage(root, (byte) 4, 0);
        String[] stringTable = new String[table.getPageCount(0)];
        char stringIdx = table.firstPage(0);
        int i = 0;
        while (stringIdx != '\uffff') {
            stringTable[i] = table.getString(stringIdx);
            stringIdx = table.nextPage(0);
            i++;
        }

        table.setPage(root, (byte) 1, 0);
        result = new int[table.getPageCount(0)];
        char spriteIdx = table.firstPage(0);
        i = 0;
        while (spriteIdx != '\uffff') {
            String spritePath = "";
            // There is no fallback to the second name field here, unlike parseBinaryNode.
            int pathIndex = table.getIntOrDefault(table.findNext(spriteIdx, (byte) 4), -1);
            if (pathIndex >= 0 && pathIndex < stringTable.length)
                spritePath = stringTable[pathIndex];
            result[i++] = createBinarySprite(table, spritePath, spriteIdx);
            spriteIdx = table.nextPage(0);
        }
        return result;
    }

    /**
     * Binary counterpart of {@link #createTextFromXml(Element)}.
     */
    private int createBinaryText(IndexTable table, String path, int element) {
        int xPos = table.getIntOrDefault(table.findNext(element, (byte) 7), 0);
        int yPos = table.getIntOrDefault(table.findNext(element, (byte) 8), 0);
        int pivotX = table.getIntOrDefault(table.findNext(element, (byte) 5), 0);
        int pivotY = table.getIntOrDefault(table.findNext(element, (byte) 6), 0);
        int scaleX = table.getIntOrDefault(table.findNext(element, (byte) 26), 1);
        int scaleY = table.getIntOrDefault(table.findNext(element, (byte) 27), 1);
        int renderMode = table.getIntOrDefault(table.findNext(element, (byte) 14), 0);
        int filter = table.getIntOrDefault(table.findNext(element, (byte) 3), 0);
        int textAlign = table.getIntOrDefault(table.findNext(element, (byte) 18), 0);
        int result = addText(xPos, yPos, pivotX, pivotY, scaleX, scaleY, renderMode, textAlign, path, filter);
        return result;
    }

    /**
     * Binary counterpart of {@link #createRasterTextFromXml(Element)}.
     */
    private int createBinaryRasterText(IndexTable table, String path, int element) {
        int xPos = table.getIntOrDefault(table.findNext(element, (byte) 7), 0);
        int yPos = table.getIntOrDefault(table.findNext(element, (byte) 8), 0);
        float scaleFactor = table.getBoolOrDefault(table.findNext(element, (byte) 9), false) ? RenderContext.scale : 1.0f;
        // The binary draw mode value is passed through as stored; the XML loader maps "DM_FULL" to
        // 1.
        int drawMode = table.getIntOrDefault(table.findNext(element, (byte) 14), 0);
        int filter = table.getIntOrDefault(table.findNext(element, (byte) 3), 0);
        int fontSize = table.getIntOrDefault(table.findNext(element, (byte) 19), 0);
        int fontColor = table.getIntOrDefault(table.findNext(element, (byte) 20), 0);
        int shadowColor = table.getIntOrDefault(table.findNext(element, (byte) 21), 0);
        int shadowWidth = table.getIntOrDefault(table.findNext(element, (byte) 22), 0);
        int shadowDeltaW = table.getIntOrDefault(table.findNext(element, (byte) 23), 0);
        int textAlign = table.getIntOrDefault(table.findNext(element, (byte) 24), 0);
        int maxWidth = table.getIntOrDefault(table.findNext(element, (byte) 41), 0);

        // Gradient is stored as a list of values
        table.setPage(element, (byte) 25, 0);
        // An empty list leaves the array empty, and addRasterText then uses no gradient.
        int gradientSize = table.getPageCount(0);
        int[] gradientData = new int[gradientSize];
        if (gradientSize > 0) {
            char gradientIndex = table.firstPage(0);
            int offset = 0;
            while (gradientIndex != '\uffff') {
                gradientData[offset] = table.getInt(gradientIndex);
                gradientIndex = table.nextPage(0);
                offset++;
            }
        }
        int result = addRasterText(xPos, yPos, scaleFactor, fontSize, drawMode, fontColor, shadowColor,
                shadowWidth, shadowDeltaW, textAlign, path, gradientData, filter, maxWidth);
        return result;
    }

    /**
     * Parses XML from a file path, constructs all sprites, texts and raster texts,
     * and populates the rendering order commands.
     * @param path path to the XML file
     */
    public void loadXml(String path) {
        Document document = EngineUtils.parseXml(path);
        Element root = document.getDocumentElement();
        NodeList nodes0 = root.getChildNodes();

        // Allocation must come first: parsing writes into the arrays sized here.
        allocateFromNodes(nodes0);

        // Populate elements (allocation already done)
        for (int i = 0; i < nodes0.getLength(); i++) {
            if (nodes0.item(i) instanceof Element) {
                int command = parseXmlNode((Element) nodes0.item(i));
                if (command != 0) {
                    order[orderCount] = command;
                    orderCount++;
                }
            }
        }
    }

    /**
     * Processes a single XML element node, parsing it as a sprite, button, text, or raster text.
     * Updates the internal counters and returns the encoded rendering command.
     * @param xElement XML element node to parse
     * @return encoded rendering command (type + index) for {@link #runCommands()}
     */
    public int parseXmlNode(Element xElement) {
        int command = 0;
        if (!xElement.getTagName().equals("sprite") && !xElement.getTagName().equals("button")
                && !xElement.getTagName().equals("text") && !xElement.getTagName().equals("rastertext"))
            return command;

        String path = xElement.getAttribute("path");
        int spriteIndex = -1;
        // Create the sprite for sprites and buttons
        if (xElement.getTagName().equals("sprite") || xElement.getTagName().equals("button"))
            spriteIndex = createSpriteFromXml(xElement);

        if (xElement.getTagName().equals("sprite")) {
            sprites[spriteCount] = spriteIndex;
            command = 65536 + spriteCount;
            spriteCount++;
        }

        // As in the binary loader, a button without a path gets no widget and no command.
        if (xElement.getTagName().equals("button") && path.length() > 0) {
            buttons[buttonCount] = new ListItem(spriteIndex);
            command = 327680 + buttonCount;
            buttonCount++;
        }

        if (xElement.getTagName().equals("text")) {
            command = 131072 + createTextFromXml(xElement);
        }

        if (xElement.getTagName().equals("rastertext"))
            command = 262144 + createRasterTextFromXml(xElement);

        return command;
    }

    /**
     * Creates a raster text element from XML, parsing style properties and layout attributes.
     * @param xElement XML element with rastertext tag
     * @return index of the newly added raster text in the internal array
     */
    private int createRasterTextFromXml(Element xElement) {
        int result = -1;
        int xPos = parseIntOr(xElement.getAttribute("pos_x"), 0);
        int yPos = parseIntOr(xElement.getAttribute("pos_y"), 0);
        // Only the exact string "true" enables resampling; a missing attribute reads as "" and
        // leaves the scale at 1.
        float scaleFactor = xElement.getAttribute("resample").equals("true") ? RenderContext.scale : 1.0f;
        int drawMode = xElement.getAttribute("draw_mode").equals("DM_FULL") ? 1 : 0;
        // font_size is parsed as an integer and only then widened to float.
        float fontSize = parseIntOr(xElement.getAttribute("font_size"), 0);
        int fontColor = (int) parseHexLongOr(xElement.getAttribute("font_color"), 0);
        int shadowColor = (int) parseHexLongOr(xElement.getAttribute("shadow_color"), 0);
        int shadowWidth = parseIntOr(xElement.getAttribute("shadow_size"), 0);
        int shadowDeltaW = parseIntOr(xElement.getAttribute("shadow_bias"), 0);
        int textAlign = xElement.getAttribute("align").equals("CENTER") ? 1 : 0;
        // A missing or unknown align value gives 0.
        textAlign = xElement.getAttribute("align").equals("RIGHT") ? 2 : textAlign;
        int[] gradientData = EngineUtils.parseColors(xElement.getAttribute("gradient"), true);
        int filter = parseFilter(xElement.getAttribute("filter"));
        int maxWidth = parseIntOr(xElement.getAttribute("max_width"), 0);
        result = addRasterText(xPos, yPos, scaleFactor, fontSize, drawMode, fontColor, shadowColor,
                shadowWidth, shadowDeltaW, textAlign, xElement.getAttribute("font"), gradientData,
                filter, maxWidth);
        return result;
    }

    /**
     * Adds a raster text object with gradient color support.
     * @param xPos X coordinate
     * @param yPos Y coordinate
     * @param scaleFactor scale multiplier
     * @param fontSize font size
     * @param drawMode draw mode (1 = DM_FULL, otherwise 0)
     * @param fontColor packed font color
     * @param shadowColor packed shadow color
     * @param shadowWidth shadow size
     * @param shadowDeltaW shadow bias
     * @param textAlign text alignment (0=left, 1=center, 2=right)
     * @param path font file path
     * @param gradientData gradient position/color pairs
     * @param filter filter mode index
     * @param maxWidth maximum width
     * @return index of the newly added raster text
     */
    private int addRasterText(int xPos, int yPos, float scaleFactor, float fontSize, int drawMode,
            int fontColor, int shadowColor, int shadowWidth, int shadowDeltaW, int textAlign, String path,
            int[] gradientData, int filter, int maxWidth) {
        int result = -1;

        // Gradient data is read as (position, color) pairs, and a trailing odd value is ignored.
        // For example [0, 0xFFFF0000, 255, 0xFF0000FF] gives steps 0.0 and 1.0 for the two colors.
        int gradientSize = gradientData.length / 2;
        int[] gradientColors = null;
        float[] gradientSteps = null;
        // A single pair is not a gradient; fewer than two pairs leave both arrays null.
        if (gradientSize > 1) {
            gradientColors = new int[gradientSize];
            gradientSteps = new float[gradientColors.length];
            for (int i = 0; i < gradientSteps.length; i++) {
                gradientColors[i] = gradientData[i * 2 + 1];
                gradientSteps[i] = gradientData[i * 2] / 255.0f;
            }
        }

        RasterText text = new RasterText();
        // The font path is localized before it is loaded from the app assets.
        text.load(Localization.localize(path), GameController.activity.getAssets());
        text.setLayout(fontSize * scaleFactor, fontColor, textAlign);
        // Position, font size, shadow width and max width are scaled, but the shadow bias is not.
        // For example xPos 100 at scale 1.5 becomes 150.
        text.setPosition((float) Math.round(xPos * scaleFactor), (float) Math.round(yPos * scaleFactor));
        text.setStyle(shadowColor, (int) (shadowWidth * scaleFactor), shadowDeltaW, gradientColors, gradientSteps);
        // The index is taken before the counter is increased, so it is the slot just written.
        result = rasterTextCount;
        rasterTexts[result] = text;
        text.setFillColor(drawMode);
        text.setStrokeColor(filter);
        text.setMaxWidth((int) (maxWidth * scaleFactor));
        rasterTextCount++;
        return result;
    }

    private int createTextFromXml(Element xElement) {
        int xPos = parseIntOr(xElement.getAttribute("pos_x"), 0);
        int yPos = parseIntOr(xElement.getAttribute("pos_y"), 0);
        int pivotX = parseIntOr(xElement.getAttribute("pivot_x"), 0);
        int pivotY = parseIntOr(xElement.getAttribute("pivot_y"), 0);
        int scaleX = parseIntOr(xElement.getAttribute("scale_x"), 1);
        int scaleY = parseIntOr(xElement.getAttribute("scale_y"), 1);
        int drawMode = xElement.getAttribute("draw_mode").equals("DM_FULL") ? 1 : 0;
        int filter = parseFilter(xElement.getAttribute("filter"));
        int textAlign = xElement.getAttribute("text_align").equals("CENTER") ? 1 : 0;
        textAlign = xElement.getAttribute("text_align").equals("RIGHT") ? 2 : textAlign;
        int result = addText(xPos, yPos, pivotX, pivotY, scaleX, scaleY, drawMode, textAlign,
                xElement.getAttribute("path"), filter);
        return result;
    }

    /**
     * Adds a bitmap text object.
     * @param xPos X coordinate
     * @param yPos Y coordinate
     * @param pivotX X pivot
     * @param pivotY Y pivot
     * @param scaleX horizontal scale
     * @param scaleY vertical scale
     * @param drawMode draw mode (1 = DM_FULL, otherwise 0)
     * @param textAlign text alignment (0=left, 1=center, 2=right)
     * @param path font file path
     * @param filter filter mode index
     * @return index of the newly added text
     */
    private int addText(int xPos, int yPos, int pivotX, int pivotY, int scaleX, int scaleY, int drawMode,
            int textAlign, String path, int filter) {
        BitmapFont text = new BitmapFont();
        // Bitmap texts take their font from the "path" attribute.
        text.loadFont(path, 1);
        text.x = xPos;
        text.y = yPos;
        text.scaleX = scaleX;
        text.scaleY = scaleY;
        text.setOffset(pivotX, pivotY);
        text.setAlignment(textAlign);
        // The index is the slot just filled; the counter advances after setup.
        int result = textCount;
        texts[result] = text;
        text.setRenderMode(drawMode);
        text.setFilter(filter);
        text.applyTransform();
        textCount++;
        return result;
    }

    /**
     * Creates a sprite from an XML element by parsing all position, texture, and rendering attributes.
     * @param xElement XML element with sprite/button tag and attributes
     * @return sprite ID, or -1 if the path is empty
     */
    public static int createSpriteFromXml(Element xElement) {
        int result = -1;
        String path = xElement.getAttribute("path");
        // getAttribute returns "" for a missing attribute, so an absent path also yields -1
        // without allocating a pool slot.
        if (path == null || path.length() == 0)
            return result;

        int pivotX, pivotY, scaleX, scaleY, framesPerLine, framesTotal, width, height, xPos, yPos;
        boolean centerPivot;
        float scaleFactor;
        int texLocation[];

        xPos = parseIntOr(xElement.getAttribute("pos_x"), 0);
        yPos = parseIntOr(xElement.getAttribute("pos_y"), 0);
        pivotX = parseIntOr(xElement.getAttribute("pivot_x"), 0);
        pivotY = parseIntOr(xElement.getAttribute("pivot_y"), 0);
        scaleX = parseIntOr(xElement.getAttribute("scale_x"), 1);
        scaleY = parseIntOr(xElement.getAttribute("scale_y"), 1);
        framesPerLine = parseIntOr(xElement.getAttribute("frames_per_line"), 1);
        framesTotal = parseIntOr(xElement.getAttribute("frames_total"), 1);
        width = parseIntOr(xElement.getAttribute("w"), -1);
        height = parseIntOr(xElement.getAttribute("h"), -1);

        int drawMode = 0;
        if (xElement.getAttribute("draw_mode").equals("DM_FULL"))
            drawMode = 1;

        centerPivot = false;
        if (xElement.getAttribute("center_pivot").equals("true"))
            centerPivot = true;
        scaleFactor = 1.0f;
        if (xElement.getAttribute("resample").equals("true"))
            scaleFactor = RenderContext.scale;

        // A missing location is all zeros, the same as the binary loader when fewer than four
        // values are stored.
        if (xElement.getAttribute("texture_location") == null || xElement.getAttribute("texture_location").length() == 0)
            texLocation = new int[] {0, 0, 0, 0};
        else
            texLocation = EngineUtils.parseColors(xElement.getAttribute("texture_location"), false);
        boolean unpremultAlpha = xElement.getAttribute("unpremult_alpha").length() != 0
                && xElement.getAttribute("unpremult_alpha").equals("true") ? true : false;

        // The storage values are 1 for the default, 2 for "STORAGE_BITMAP" and 3 for
        // "STORAGE_BOTH".
        int texStorage = 1;
        if (xElement.getAttribute("tex_storage").equals("STORAGE_BITMAP"))
            texStorage = 2;
        if (xElement.getAttribute("tex_storage").equals("STORAGE_BOTH"))
            texStorage = 3;

        int color = -1;
        // getAttribute returns "" rather than null for a missing attribute; parseHexLongOr then
        // yields -1, which is opaque white.
        if (xElement.getAttribute("color") != null)
            color = (int) parseHexLongOr(xElement.getAttribute("color"), -1L);

        int blendMode = 0;
        String blendModeFlag = xElement.getAttribute("blend_mode");
        // An unknown or missing blend mode keeps index 0, "BM_COPY".
        for (int i = 0; i < BLEND_MODES.length; i++) {
            if (blendModeFlag.equals(BLEND_MODES[i])) {
                blendMode = i;
                break;
            }
        }
        int filter = parseFilter(xElement.getAttribute("filter"));
        result = addSprite(xPos, yPos, pivotX, pivotY, scaleX, scaleY, framesPerLine, framesTotal, width,
                height, drawMode, centerPivot, scaleFactor, texLocation, unpremultAlpha,
                texStorage, color, blendMode, filter, path);

        return result;
    }

    private static int parseFilter(String filter) {
        int filterMode = 0; // Default filter is FLT_POINT.
        // The search starts at 1 because index 0 is already the default; unknown names give 0.
        for (int i = 1; i < FILTER_MODES.length; i++) {
            if (filter.equals(FILTER_MODES[i])) {
                filterMode = i;
                break;
            }
        }
        return filterMode;
    }

    /**
     * Low-level sprite creation: allocates a sprite slot and applies all properties.
     * @param xPos X position
     * @param yPos Y position
     * @param pivotX X pivot
     * @param pivotY Y pivot
     * @param scaleX horizontal scale
     * @param scaleY vertical scale
     * @param framesPerLine sprite sheet columns
     * @param framesTotal total animation frames
     * @param width custom width override (-1 to use texture)
     * @param height custom height override (-1 to use texture)
     * @param drawMode draw mode (1 = DM_FULL, otherwise 0)
     * @param centerPivot moves the pivot to the sprite's center if true
     * @param scaleFactor resolution scale multiplier
     * @param texLocation texture rectangle
     * @param unpremultAlpha whether the texture alpha is unpremultiplied
     * @param texStorage texture storage (1 default, 2 bitmap, 3 both)
     * @param color packed ARGB color
     * @param blendMode blend mode (0-3)
     * @param filterMode filter mode (0-2)
     * @param path sprite/texture file path
     * @return sprite ID
     */
    public static int addSprite(int xPos, int yPos, int pivotX, int pivotY, float scaleX, float scaleY,
            int framesPerLine, int framesTotal, int width, int height, int drawMode,
            boolean centerPivot, float scaleFactor, int[] texLocation, boolean unpremultAlpha,
            int texStorage, int color, int blendMode, int filterMode, String path) {
        int result = -1;
        // The pool slot is allocated before the path is resolved, so every call uses a slot even
        // if no file is found.
        result = SpritePool.allocate();

        String filePath;
        // The path is tried as given, then under a subdirectory named by the current language
        // code, then under the default language's subdirectory. For example "gfx/a.png" becomes
        // "gfx/<lang>/a.png". The last candidate is used even if it does not exist.
        if (EngineUtils.exists(path))
            filePath = path;
        else {
            filePath = EngineUtils.getDirectory(path) + "/" + Localization.getLanguageCode() + "/"
                    + EngineUtils.getFileName(path);
            if (!EngineUtils.exists(filePath))
                filePath = EngineUtils.getDirectory(path) + "/" + Localization.getDefaultLanguageCode()
                        + "/" + EngineUtils.getFileName(path);
        }

        // Textures are never loaded above their original size
        float textureScale;
        // When upscaling, the texture is loaded at its original size and forced to linear
        // filtering; the sprite size is enlarged afterwards.
        if (scaleFactor > 1.0f) {
            textureScale = 1.0f;
            filterMode = 1;
        } else
            textureScale = scaleFactor;

        int texID = RenderContext.resources.loadTexture(filePath, unpremultAlpha, texStorage, textureScale, null);
        // The region is set from the texture before the fields below, which read and adjust the
        // size it produced.
        SpritePool.setRegion(result, texID, texLocation[0], texLocation[1], texLocation[2], texLocation[3],
                framesTotal, framesPerLine, textureScale);
        RenderContext.resources.release(texID);

        // color is packed ARGB. For example 0x80FF0000 gives alpha 128/255 (about 0.50), red 1.0,
        // and green and blue 0.
        SpritePool.alpha[result] = ((color >> 24) & 255) / 255.0f;
        SpritePool.colorR[result] = ((color >> 16) & 255) / 255.0f;
        SpritePool.colorG[result] = ((color >> 8) & 255) / 255.0f;
        SpritePool.colorB[result] = ((color >> 0) & 255) / 255.0f;
        SpritePool.posX[result] = xPos;
        SpritePool.posY[result] = yPos;
        SpritePool.pivotX[result] = pivotX;
        SpritePool.pivotY[result] = pivotY;
        SpritePool.scaleX[result] = scaleX;
        SpritePool.scaleY[result] = scaleY;
        SpritePool.renderMode[result] = drawMode; // 1 = DM_FULL
        // This only happens when scaleFactor exceeds 1. For example a 64-pixel width at scale 1.5
        // becomes 96. For smaller factors the texture was already loaded at that scale.
        if (scaleFactor != textureScale) {
            SpritePool.width[result] = TextureMath.roundFloat(SpritePool.width[result] * scaleFactor);
            SpritePool.height[result] = TextureMath.roundFloat(SpritePool.height[result] * scaleFactor);
            filterMode = 1; // Linear filtering for all resampled sprites
        }
        // An explicit size overrides the texture size and is itself scaled. For example w = 100 at
        // scale 0.5 gives 50.
        if (width > 0) SpritePool.width[result] = Math.round(width * scaleFactor);
        if (height > 0) SpritePool.height[result] = Math.round(height * scaleFactor);
        SpritePool.scaleBy(result, scaleFactor);
        SpritePool.blendParam[result] = filterMode;
        SpritePool.blendMode[result] = blendMode;
        // The pivot moves to half the final width and height, and the position shifts by the same
        // amount so the sprite stays in place. For example a 64x32 sprite with pivot (0, 0) at
        // (10, 10) ends with pivot (32, 16) at (42, 26).
        if (centerPivot) { // Move Pivot to center of the sprite
            int xMove = (int) (SpritePool.width[result] / 2.0f);
            int yMove = (int) (SpritePool.height[result] / 2.0f);
            int oldPivotX = (int) SpritePool.pivotX[result];
            int oldPivotY = (int) SpritePool.pivotY[result];
            SpritePool.pivotX[result] = xMove;
            SpritePool.pivotY[result] = yMove;
            SpritePool.posX[result] += (xMove - oldPivotX);
            SpritePool.posY[result] += (yMove - oldPivotY);
        }
        // Vertices are rebuilt last, after every field they depend on has been set.
        SpritePool.updateVertices(result);
        return result;
    }

    /**
     * Releases all sprites, textures, buttons, and raster text resources,
     * and unregisters from the game controller.
     */
    public void unload() {
        // Release buttons
        for (int i = 0; i < buttons.length; i++)
            if (buttons[i] != null)
                buttons[i].release();
        // Release all the text objects
        for (int i = 0; i < texts.length; i++)
            texts[i].release();
        // Release all the sprites
        for (int i = 0; i < sprites.length; i++)
            SpritePool.free(sprites[i]);
        // Release any raster text objects
        for (int i = 0; i < rasterTexts.length; i++)
            rasterTexts[i].unloadFont();

        // Unregistering comes after all layer resources are released. The log line reports pool
        // and texture counts before the texture cache is flushed.
        GameController.controller.cancel(this);
        loaded = false;
        Log.w("GAME_SPRITES",
                "<" + name + "> after done() >> sprites:" + SpritePool.getCount()
                        + " / tex:" + RenderContext.resources.getLoadedCount() + "(size=" + RenderContext.resources.getMemoryUsage() + ")");
        // Flushing follows the release of every sprite and text that uses the cached textures.
        RenderContext.resources.releaseDecodeBuffer();
        RenderContext.resources.stopTracking();
    }

    public boolean isLoaded() {
        return loaded;
    }

    /** Does nothing by default; subclasses may override. */
    public void setPaused(boolean paused) {
    }

    /** Called after resources are loaded. */
    public abstract void onCreate();

    /**
     * Called every frame during update (after buttons are updated).
     * @param deltaTime time elapsed since last frame
     */
    public abstract void onTick(float deltaTime);

    /**
     * Handles an input event.
     * @param event input event to handle
     * @return true if the event was consumed
     */
    public abstract boolean onEvent(InputEvent event);

    public void setSpriteVisible(int index, boolean visible) {
        SpritePool.visible[sprites[index]] = visible;
    }

    public void moveSprite(int index, float x, float y, float time, int spline) {
        // Tween kind 0 is used for position, 1 for scale, 2 for angle and 3 for the four-value
        // transform. The index here is the layer's sprite index, which is mapped to the pool ID.
        SpritePool.startTween(sprites[index], 0, time, spline, x, y, 0.0f, 0.0f, true);
    }

    public void setSpritePosition(int index, float x, float y) {
        // The same position tween with a time of 0 and spline 0, unlike moveSprite.
        SpritePool.startTween(sprites[index], 0, 0.0f, 0, x, y, 0.0f, 0.0f, true);
    }

    public void setSpriteAngle(int index, float angle) {
        SpritePool.startTween(sprites[index], 2, 0.0f, 0, angle, 0.0f, 0.0f, 0.0f, true);
    }

    public void scaleSpriteSpline(int index, float scaleX, float scaleY, float time, int spline) {
        SpritePool.startTween(sprites[index], 1, time, spline, scaleX, scaleY, 0.0f, 0.0f, true);
    }

    public void scaleSprite(int index, float scaleX, float scaleY, float time) {
        SpritePool.startTween(sprites[index], 1, time, 0, scaleX, scaleY, 0.0f, 0.0f, true);
    }

    public void setSpriteScale(int index, float scaleX, float scaleY) {
        SpritePool.startTween(sprites[index], 1, 0.0f, 0, scaleX, scaleY, 0.0f, 0.0f, true);
    }

    public void transformSprite(int index, float x1, float y1, float x2, float y2, float time) {
        SpritePool.startTween(sprites[index], 3, time, 0, x1, y1, x2, y2, true);
    }

    public void setSpriteTransform(int index, float x1, float y1, float x2, float y2) {
        SpritePool.startTween(sprites[index], 3, 0.0f, 0, x1, y1, x2, y2, true);
    }
}
