/*
 * Loads a level's 23-by-15 cell grid (345 cells of 52 pixels) from an integer array, builds its
 * background sprites and keeps the per-cell data that routing and drawing read. loadLevel clears
 * state, then applyMapData parses the array, bakes decorative elements into the base bitmap,
 * creates the offscreen surfaces and runs one update. computePaths floods outward from each lane's
 * exit to give cells a direction and cost, which traceRoute follows, while checkPathsClear tests
 * whether blocking one cell still leaves each spawn connected to its exit. Surfaces are repainted
 * through drawLayers, and the static view and clip fields are shared through the single instance.
 */
package game.mythdefense;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.Log;

import game.engine.EngineUtils;
import game.engine.OffscreenCanvas;
import game.engine.RenderContext;
import game.engine.SpriteLayer;
import game.engine.SpritePool;

public class GameMap
{
    /**
     * View transform used by tileAt, where world = (screen - offset) / zoom; resetView centres the
     * offset on the first spawn.
     */
    public static float offsetX = 0.0f, offsetY = 0.0f, zoom = 1.0f;

    /**
     * Visible rectangle tested by overlaps; a box is rejected only when it lies wholly to one side
     * of it.
     */
    public static float clipLeft = 0.0f, clipTop = 0.0f, clipRight = 0.0f, clipBottom = 0.0f;
    /**
     * Each is a header value from the map array divided by 100, so a stored 150 becomes 1.5.
     */
    public static float elemDecay = 0.0f, overlaySpeed = 0.0f, overlayScale = 1.0f, elemAlphaScale = 0.0f; // map params

    /**
     * Set by create; traceRoute reads path data through it.
     */
    public static GameMap instance = null;
    public static float ratio = 0.65217394f;

    /**
     * When true, drawLayers paints the heat squares onto the surfaces.
     */
    public boolean drawHeat = false;
    public float baseScale = 1.0f;
    /**
     * Lowest digit of each cell code; 0 makes a cell impassable for both path searches, and larger
     * values add to the route cost in computePaths.
     */
    public int tileType[] = new int[345];
    /**
     * Cell indices per lane, -1 after reset until the map data sets them.
     */
    public int spawnTiles[] = new int[3], exitTiles[] = new int[3];
    public int spawnCount = 0, exitCount = 0;
    /**
     * Reset sets -1; applyEffects places a tower of this kind on each cell holding 0 or more.
     */
    private int tileKind[] = new int[345]; // -1..98
    /**
     * Per-cell extra route cost, rebuilt by updateHeat from tower reach and strength.
     */
    public float heatMap[] = new float[345];
    /**
     * Four values per cell at cell * 4 + side, capped at 1 by decayThreat and drawn as marks by
     * drawThreat.
     */
    public float threatMap[] = new float[345 * 4];

    /**
     * Sixth cell-code digit d stored as 1 - d / 9, so 0 gives 1.0 and 9 gives 0.0.
     */
    public float tileWeight[] = new float[345];
    public int tileLayer[] = new int[345];

    /**
     * Index 0 is the base sprite, 1 up to pathCount - 1 the decorative elements (freed and set to
     * -1 once baked), and pathCount onward the overlays.
     */
    private int elementIds[] = null;
    private int pathCount = 0;
    /**
     * Entries 0 to 2 are the cell markers used by positionMarkers and traceRoute; entry 3 is the
     * threat mark drawn by drawThreat.
     */
    private int markerIds[] = new int[4];

    /**
     * One full-map canvas in Android canvas mode, otherwise six tiles; null until createSurfaces
     * runs.
     */
    OffscreenCanvas surfaces[] = null;

    /**
     * Steps left, up, right and down on a 23-wide grid; a direction j stored in pathDirs means the
     * next cell toward the exit is reached by subtracting offset j, which is how traceRoute moves.
     */
    private static final int neighborOffsets[] = { -1, -23, 1, 23 };
    /**
     * A value of -1 marks a cell with no route to that lane's exit.
     */
    public int pathDirs[][] = new int[3][345]; // direction index for each spawn lane
    public float pathCost[][] = new float[3][345]; // path cost for each spawn lane
    private int searchStep[] = new int[345]; // step on the current lane

    /**
     * Two flood fronts for checkPathsClear, one from the spawn and one from the exit; being
     * static, they are shared by every instance and call.
     */
    private static int scratch[][] = new int[2][345];
    /**
     * Tile i takes width surfaceWidths[i % 2], height surfaceHeights[i / 2] and the matching
     * offsets, so six tiles cover 1280 by 784 pixels, enough for the 1196 by 780 map.
     */
    private static final int surfaceWidths[]  = { 1024, 256 }, surfaceHeights[] = { 512, 256, 16 },
            surfaceOffsetX[] = { 0, 1024 }, surfaceOffsetY[] = { 0, 512, 768 };

    private Paint paint = new Paint();

    /**
     * Advanced by update at three times the elapsed value, driving overlay pulsing; heatFrame
     * picks which quarter of threatMap decayThreat handles next.
     */
    private float time = 0.0f;
    private int heatFrame = 0;

    /**
     * Replaces the singleton and loads the marker sprites; no level exists until loadLevel
     * succeeds.
     */
    public static void create()
    {
        instance = new GameMap();
        instance.loadLevelTree();
    }

    /**
     * Clears the map and loads the marker index table that the drawing methods rely on.
     */
    public void loadLevelTree()
    {
        for(int i = 0; i < markerIds.length; ++i) markerIds[i] = -1;
        reset();
        markerIds = SpriteLayer.loadIndexTable("xml/levels/maps.tree");
    }

    public boolean loadLevel(int levelNum)
    {
        // Clearing first means an unknown level leaves an empty map along with the false result.
        reset();
        int[] mapData = MapRegistry.findMap(levelNum, null);
        if(mapData == null) return false;
        applyMapData(mapData);
        return true;
    }

    /**
     * Reads the flat array: header at indices 0 to 14, element records from 15 and overlay records
     * after them, five ints each, each list ending in 99999, then 345 cell codes.
     */
    private void applyMapData(int[] gridData)
    {
        int ptr = 0;

        elemDecay = gridData[ptr + 8] * 0.01f;
        overlaySpeed = gridData[ptr + 5] * 0.01f;
        overlayScale = gridData[ptr + 3] * 0.01f;
        elemAlphaScale = gridData[ptr + 9] * 0.01f;

        int ndx = 0, ids[] = new int[256];

        ids[ndx] = SpritePool.loadSprite(mapImagePath(gridData[ptr + 2], "mapbase_%04d"), 2,
                false, 1.0f);
        // The base bitmap must be writable because bakeElements paints the elements into it.
        RenderContext.resources.makeMutable(SpritePool.getTexture(ids[ndx]));
        Runtime.getRuntime().gc();
        Log.i("Myth Defense", "Map.loadFromArray: makeBitmapMutable");
        baseScale = 1.0f + gridData[ptr + 3] * 0.01f;
        ++ndx;
        // Element records are image id, x, y, flags (bit 0 mirrors horizontally) and alpha in
        // percent.
        ptr = 15;
        while(gridData[ptr + 0] != 99999)
        {
            ids[ndx] = SpritePool.loadSprite(mapImagePath(gridData[ptr + 0], "mapelem_%04d"),
                    2, false, 1.0f);
            SpritePool.posX[ids[ndx]] = gridData[ptr + 1];
            SpritePool.posY[ids[ndx]] = gridData[ptr + 2];

            if((gridData[ptr + 3] & 0x01) != 0) SpritePool.scaleX[ids[ndx]] = -1.0f;
            SpritePool.alpha[ids[ndx]] = gridData[ptr + 4] * 0.01f;
            SpritePool.blendMode[ids[ndx]] = 3;
            SpritePool.blendParam[ids[ndx]] = 1;
            ++ndx;
            ptr += 5;
        }
        // Marks where elements end and overlays begin in elementIds, counting the base at index 0.
        pathCount = ndx;

        ++ptr;
        // Overlays use the same five-int layout; flag bit 1 sets layer bit 2, which makes update
        // pulse that overlay's alpha.
        while(gridData[ptr + 0] != 99999)
        {
            ids[ndx] = SpritePool.loadSprite(mapImagePath(gridData[ptr + 0], "mapovl_%04d"),
                    1, true, 1.0f);
            SpritePool.posX[ids[ndx]] = gridData[ptr + 1];
            SpritePool.posY[ids[ndx]] = gridData[ptr + 2];
            SpritePool.renderMode[ids[ndx]] = 0;
            SpritePool.blendMode[ids[ndx]] = 3;
            SpritePool.blendParam[ids[ndx]] = 1;

            if((gridData[ptr + 3] & 0x01) != 0) SpritePool.scaleX[ids[ndx]] = -1.0f;
            if((gridData[ptr + 3] & 0x02) != 0) SpritePool.layer[ids[ndx]] |= 2;
            SpritePool.updateVertices(ids[ndx]);
            ++ndx;
            ptr += 5;
        }
        elementIds = new int[ndx];
        for(int i = 0; i < ndx; ++i) elementIds[i] = ids[i];
        ++ptr;
        // Without a complete grid the method stops here, with sprites loaded but no cell data,
        // baking or surfaces.
        if(ptr + 345 > gridData.length) return;

        spawnCount = 0;
        exitCount = 0;

        // cell code digits: type, lane, spawn/exit, tile kind (two digits), weight, layer
        for(int y = 0; y < 15; ++y)
        {
            for(int x = 0; x < 23; ++x)
            {
                // Example: code 4007125 gives tileType 5, lane index 1, a spawn, tile kind 6,
                // weight 1.0 and layer 4.
                int index = ptr + x + y * 23, typeCode = gridData[index];
                int laneNum = (typeCode / 10) % 10 - 1;

                switch((typeCode / 100) % 10)
                {
                    case 1: spawnTiles[laneNum] = x + y * 23; ++spawnCount; break;
                    case 2: exitTiles[laneNum] = x + y * 23; ++exitCount; break;
                }
                // Two digits stored one higher, so 0 means none and 1 to 99 give kinds 0 to 98.
                int indestructibleNum = (typeCode / 1000) % 100 - 1;
                if(indestructibleNum >= 0) tileKind[x + y * 23] = indestructibleNum;
                tileWeight[x + y * 23] = 1.0f - ((typeCode / 100000) % 10) / 9.0f;
                tileLayer[x + y * 23] = (typeCode / 1000000) % 10;
                tileType[x + y * 23] = typeCode % 10;
            }
        }

        // A lane whose exit stayed -1 takes the previous lane's exit, so lanes can share one exit.
        for(int i = 1; i < spawnCount; ++i) if(exitTiles[i] == -1) exitTiles[i] = exitTiles[i - 1];

        // Elements must be baked into the base before surfaces are drawn from it, and update needs
        // elementIds to exist.
        bakeElements();
        createSurfaces();
        update(0.0f);
    }

    /**
     * Tries png then jpg under img/maps as files, then png then jpg under the registry's asset
     * prefix, giving an empty path when none exists.
     */
    private String mapImagePath(int mapId, String template)
    {
        String path = String.format("img/maps/"
                + template + ".png", mapId);

        if(!EngineUtils.fileExists(path))
        {
            path = String.format("img/maps/"
                    + template + ".jpg", mapId);

            if(!EngineUtils.fileExists(path))
            {
                path = String.format(MapRegistry.assetPrefix
                        + template + ".png", mapId);

                if(!EngineUtils.assetExists(path))
                {
                    path = String.format(MapRegistry.assetPrefix
                            + template + ".jpg", mapId);

                    if(!EngineUtils.assetExists(path)) path = "";
                }
            }
        }
        return path;
    }

    /**
     * Places a tower on every preset tile kind, then repaints the surfaces so those towers show.
     */
    public void applyEffects()
    {
        for(int i = 0; i < 345; ++i)
            if(tileKind[i] >= 0) TowerGrid.instance.placeTower(tileKind[i], i);

        drawSurfaces();
    }

    /**
     * Draws each decorative element onto the base sprite's bitmap under an identity transform,
     * then frees it, leaving only the base and overlays live; the renderer transform is restored
     * afterwards.
     */
    private void bakeElements()
    {
        RenderContext.renderer.resetTransform();
        RenderContext.renderer.offsetX = 0.0f;
        RenderContext.renderer.offsetY = 0.0f;
        RenderContext.renderer.scaleX = RenderContext.renderer.scaleY = 1.0f;
        RenderContext.renderer.refreshProjection();

        int texture = SpritePool.getTexture(elementIds[0]);
        RenderContext.resources.selectTexture(texture);
        Bitmap bitmap = RenderContext.resources.getBitmap(texture);
        Canvas canvas = new Canvas(bitmap);
        for(int i = 1; i < pathCount; ++i)
        {
            SpritePool.drawTo(elementIds[i], canvas); SpritePool.free(elementIds[i]); elementIds[i] = -1;
        }
        RenderContext.renderer.restoreTransform();
    }

    /**
     * resetView runs first, so it still sees the previous first spawn; sprites and surfaces are
     * released before the arrays are dropped.
     */
    public void reset()
    {
        resetView();
        for(int i = 0; i < 3; ++i)
        {
            spawnTiles[i] = exitTiles[i] = -1;
        }
        for(int i = 0; i < tileType.length; ++i)
        {
            tileType[i] = 0; tileKind[i] = -1;
        }
        if(surfaces != null)
        {
            for(int i = 0; i < surfaces.length; ++i)
            {
                surfaces[i].release(); surfaces[i] = null;
            }
            surfaces = null;
        }
        if(elementIds != null)
        {
            for(int i = 0; i < elementIds.length; ++i) SpritePool.free(elementIds[i]);
        }
        elementIds = null;
    }

    /**
     * Centres on the first spawn cell: spawn 47 (column 1, row 2) on an 800-wide screen gives
     * offsetX = -52 + 400 + 26 = 374.
     */
    public void resetView()
    {
        if(spawnTiles[0] != -1)
        {
            offsetX = -(spawnTiles[0] % 23 * 52) + RenderContext.screenWidth / 2 + 26;
            offsetY = -(spawnTiles[0] / 23 * 52) + RenderContext.screenHeight / 2 + 26;
        }
        zoom = 1.0f;
        for(int i = 0; i < threatMap.length; ++i) threatMap[i] = 0.0f;
    }

    /**
     * Draws only the surface sprites whose bounds touch the clip rectangle.
     */
    public void hitTestSurfaces()
    {
        for(int i = 0; i < surfaces.length; ++i)
        {
            int sprite = surfaces[i].getSpriteId();
            if(overlaps(SpritePool.posX[sprite], SpritePool.posY[sprite], SpritePool.posX[sprite] + SpritePool.width[sprite], SpritePool.posY[sprite] + SpritePool.height[sprite]))
                SpritePool.draw(sprite);
        }
    }

    /**
     * Only overlays, from pathCount onward, that are on screen get drawn.
     */
    public void updateTraps()
    {
        // draw overlays
        for(int i = pathCount; i < elementIds.length; ++i) if(SpritePool.isOnScreen(elementIds[i])) SpritePool.draw(elementIds[i]);
    }

    /**
     * Each tile draws the whole map shifted by minus its own offset so its part lands at its
     * origin; the single canvas-mode surface uses offset 0, 0.
     */
    public void drawSurfaces()
    {
        if(surfaces == null) createSurfaces();

        for(int i = 0; i < surfaces.length; ++i)
        {
            Canvas canvas = surfaces[i].getCanvas();
            drawLayers(-surfaceOffsetX[i % 2], -surfaceOffsetY[i / 2], canvas);
            surfaces[i].uploadTexture();
        }
    }

    /**
     * Relaxes outward from each lane's exit in rounds: cells reached in the previous round offer
     * their cost plus type and heat to passable neighbours, which accept if unvisited or cheaper
     * and join the next round. The loop stops after a round in which no cell carries the current
     * step.
     */
    public boolean computePaths()
    {
        // Heat is rebuilt only while this setting is on; otherwise the last heat values keep
        // feeding route costs.
        if(GameSettings.soundOn) updateHeat();

        for(int lane = 0; lane < spawnCount; ++lane)
        {
            float costs[] = pathCost[lane];
            int dirs[] = pathDirs[lane];
            int lvlExit = exitTiles[lane];

            for(int i = 0; i < 345; ++i)
                dirs[i] = -1;
            for(int i = 0; i < 345; ++i)
                costs[i] = 0.0f;

            // The exit gets direction 0 as a visited mark; traceRoute stops there before using it.
            dirs[lvlExit] = 0;
            for(int i = 0; i < 345; ++i)
                searchStep[i] = -1;
            searchStep[lvlExit] = 0;
            int step = 0;
            boolean cellsLeft = true;

            while(cellsLeft)
            {
                cellsLeft = false;

                for(int i = 0; i < 345; ++i)
                {
                    if(searchStep[i] != step) continue;

                    // Entering a neighbour costs this cell's accumulated cost plus its own type
                    // and heat.
                    float weight = tileType[i] + costs[i] + heatMap[i];

                    for(int j = 0; j < neighborOffsets.length; ++j)
                    {
                        int pos = i + neighborOffsets[j];
                        // The row-or-column test stops left and right steps wrapping rows: from
                        // cell 23 (row 1, column 0) the left step reaches 22, in row 0 and column
                        // 22, and is rejected. Type 0 cells and towers whose type row has entry 38
                        // equal to 0 block movement.
                        if(pos >= 0 && pos < 345 && (pos / 23 == i / 23 || pos % 23 == i % 23) && tileType[pos] != 0 &&
                                !(TowerGrid.instance.type[pos] != -1 && DataTable.values[TowerGrid.instance.type[pos] * 39 + 38] == 0))
                        {
                            cellsLeft = true;
                            if(dirs[pos] == -1 || costs[pos] > weight)
                            {
                                costs[pos] = weight; dirs[pos] = j; searchStep[pos] = step + 1;
                            }
                        }
                    }
                }
                ++step;
            }
        }
        return false;
    }

    /**
     * For each tower with nonzero damage and range, entry 38 zero and bit 0 of entry 2 set, adds
     * heat over a square window of cells, falling off with distance from the tower's cell.
     */
    private void updateHeat()
    {
        for(int i = 0; i < 345; ++i)
        {
            heatMap[i] = 0.0f;
        }

        for(int i = 0; i < 345; ++i)
        {
            int statsOffset = TowerGrid.instance.type[i] * 39;
            if(TowerGrid.instance.type[i] == -1 || TowerGrid.instance.damage[i] == 0.0f || DataTable.values[statsOffset + 38] != 0 || TowerGrid.instance.range[i] == 0.0f) continue;
            if((DataTable.values[statsOffset + 2] & 1) == 0) continue;
            // Mixes the type's first table entry with the tower's damage, then divides by its
            // scale when nonzero.
            float weight = 0.9f * (float)DataTable.values[statsOffset + 0] + 0.1f * TowerGrid.instance.damage[i];
            if(TowerGrid.instance.scale[i] != 0.0f) weight /= TowerGrid.instance.scale[i];
            // Pixel range becomes a radius in cells; the window reaches one cell further and is
            // clamped to the grid.
            float radius = TowerGrid.instance.range[i] / 52.0f;
            int range = (int)radius + 1;
            float x = i % 23;
            int x0 = (int)x - range;
            int x1 = (int)x + range;
            if(x0 < 0) x0 = 0;
            if(x1 >= 23) x1 = 22;
            float y = i / 23;
            int y0 = (int)y - range;
            int y1 = (int)y + range;
            if(y0 < 0) y0 = 0;
            if(y1 >= 15) y1 = 14;

            for(int dx = x0; dx <= x1; ++dx)
            {
                for(int dy = y0; dy <= y1; ++dy)
                {
                    // Example: range 104 gives radius 2; at distance 0, f = 2.1 / 2 = 1.05 and
                    // level 1.061; at distance 2, f = 0.05 and level 0.241; at distance 3, f is
                    // negative and level 0.
                    float fx = x - dx, fy = y - dy, f = radius - (float)Math.sqrt(fx * fx + fy * fy) + 0.1f;
                    f /= radius;
                    float level = 0.82f * f + 0.2f;
                    if(f < 0.0f) level = 0.0f;
                    heatMap[dx + dy * 23] += level * weight * GameSettings.fadeRate;
                }
            }
        }
    }

    public boolean canPlaceAt(int cellNum)
    {
        return checkPathsClear(cellNum, tileType, spawnTiles, exitTiles, spawnCount);
    }

    /**
     * Returns false if cellNum is any lane's spawn or exit or if blocking it cuts any lane, and
     * true when there are no lanes. Towers count as blockers only while TowerGrid.instance exists.
     */
    public static boolean checkPathsClear(int cellNum, int[] cellTypes, int[] spawnTiles, int[] exitTiles, int spawnCount)
    {
        boolean traversable = true;

        for(int lane = 0; lane < spawnCount; ++lane)
        {
            int levelSpawn = spawnTiles[lane], levelExit = exitTiles[lane];

            if(cellNum == levelSpawn || cellNum == levelExit) { traversable = false; break; }

            boolean cellsLeft = true, pathFound = false;

            for(int i = 0; i < 345; ++i)
            {
                scratch[0][i] = -1;
                scratch[1][i] = -1;
            }
            // Each front numbers cells by steps from its seed, with -1 meaning unreached.
            scratch[0][levelSpawn] = 0;
            scratch[1][levelExit] = 0;
            int step = 0;

            // grow from spawn and exit at once until both waves meet
            while(cellsLeft && !pathFound)
            {
                cellsLeft = false;
                for(int wave = 0; wave < 2 && !pathFound; ++wave)
                {
                    int[] mapSection = scratch[wave];
                    for(int i = 0; i < mapSection.length; ++i)
                    {
                        if(mapSection[i] != step) continue;

                        for(int j = 0; j < neighborOffsets.length; ++j)
                        {
                            int neighbor = i + neighborOffsets[j];
                            if(neighbor >= 0 && neighbor < 345 && (neighbor / 23 == i / 23 || neighbor % 23 == i % 23) && cellTypes[neighbor] != 0 && neighbor != cellNum &&
                                    !(TowerGrid.instance != null && (TowerGrid.instance.type[neighbor] != -1 && DataTable.values[TowerGrid.instance.type[neighbor] * 39 + 38] == 0)))
                            {
                                cellsLeft = true;
                                if(mapSection[neighbor] == -1)
                                {
                                    mapSection[neighbor] = step + 1;
                                    // A lane counts as connected once one front marks a cell the
                                    // other front already holds.
                                    if(scratch[(wave + 1) % 2][neighbor] != -1) { pathFound = true; break; }
                                }
                            }
                        }
                    }
                }
                ++step;
            }
            // Fronts that stop growing without meeting mean this lane is cut.
            if(!pathFound) return false;
        }
        return traversable;
    }

    /**
     * Sets the renderer offset to the surface shift, draws base, threat marks while the music
     * setting is on, heat while drawHeat is set, then towers, and restores the transform.
     */
    private void drawLayers(int offsetX, int offsetY, Canvas canvas)
    {
        RenderContext.renderer.resetTransform();
        RenderContext.renderer.offsetX = offsetX;
        RenderContext.renderer.offsetY = offsetY;
        RenderContext.renderer.scaleX = RenderContext.renderer.scaleY = 1.0f;
        RenderContext.renderer.refreshProjection();

        // draw pre-baked base
        SpritePool.drawTo(elementIds[0], canvas);
        if(GameSettings.musicOn) drawThreat(canvas);
        if(drawHeat) drawHeat(canvas);

        TowerGrid.instance.draw(canvas);
        RenderContext.renderer.restoreTransform();
    }

    /**
     * One red square per cell with alpha heat * 12 capped at 255: heat 10 gives 120, heat 25 gives
     * 255.
     */
    private void drawHeat(Canvas canvas)
    {
        for(int i = 0; i < 345; ++i)
        {
            if(heatMap[i] == 0.0f) continue;

            paint.setColor(0xffff0000);
            int alpha = (int)(heatMap[i] * 12);
            if(alpha > 255) alpha = 255;
            paint.setAlpha(alpha);
            float
                raiL = (i % 23) * 52 + RenderContext.renderer.offsetX,
                rayT = (i / 23) * 52 + RenderContext.renderer.offsetY,
                rayR = (i % 23 + 1) * 52 + RenderContext.renderer.offsetX,
                rayB = (i / 23 + 1) * 52 + RenderContext.renderer.offsetY;
            canvas.drawRect(raiL, rayT, rayR, rayB, paint);
        }
    }

    /**
     * Uses marker 3 for one mark per cell side. Values under 0.05 are skipped; others add to a
     * running sum that carries over until it reaches 0.11, so 0.06 then 0.07 draws one mark at
     * alpha 0.86 * 0.13, about 0.11, on the second side.
     */
    private void drawThreat(Canvas canvas)
    {
        float threatSum = 0.0f;
        int markIndex = 0;

        for(int i = 0; i < 345; ++i)
        {
            float x = (i % 23) * 52;
            float y = (i / 23) * 52;

            for(int j = 0; j < 4; ++j)
            {
                float level = threatMap[i * 4 + j];
                if(level < 0.05f) continue;
                threatSum += level;
                if(threatSum < 0.11f) continue;
                if(threatSum > 1.0f) threatSum = 1.0f;
                SpritePool.alpha[markerIds[3]] = 0.86f * threatSum;
                switch(j)
                {
                    case 0:
                    case 2:
                        // Sides 0 and 2 shift the mark 13 pixels right or left with vertical
                        // jitter of -2 to 1 and frames 0 or 1; sides 1 and 3 shift up or down with
                        // horizontal jitter and frames 2 or 3.
                        SpritePool.posX[markerIds[3]] = x + (1 - j) * 52 * 0.25f;
                        SpritePool.posY[markerIds[3]] = (y + (7 * j + i) % 4) - 2;
                        markIndex = (i + j) % 2;
                        break;
                    case 1:
                    case 3:
                        SpritePool.posX[markerIds[3]] = (x + (5 * j + 3 * i) % 4) - 2;
                        SpritePool.posY[markerIds[3]] = y + (j - 2) * 52 * 0.25f;
                        markIndex = ((3 * i + 2 * j)) % 2 + 2;
                        break;
                }
                SpritePool.setFrame(markerIds[3], markIndex);
                SpritePool.drawTo(markerIds[3], canvas);
                threatSum = 0.0f;
            }
        }
    }

    /**
     * Markers 0 and 1 alternate by cell parity; marker 2 goes on impassable or occupied cells and
     * on the hovered cell in build mode. The outer loop draws all cells of marker 0, then 1, then
     * 2.
     */
    public void positionMarkers(int overCell, boolean buildMode)
    {
        float mouseX = overCell % 23 * 52;
        float mouseY = overCell / 23 * 52;
        SpritePool.alpha[markerIds[0]] = 0.3f;
        SpritePool.alpha[markerIds[1]] = SpritePool.alpha[markerIds[0]];
        SpritePool.alpha[markerIds[2]] = SpritePool.alpha[markerIds[0]];

        for(int i = 0; i < 4; ++i)
        for(int j = 0; j < 345; ++j)
        {
            int markerOffset = 0 + j % 2;
            if(tileType[j] == 0 || TowerGrid.instance.type[j] != -1 || (j == overCell && buildMode)) markerOffset = 2;
            if(markerOffset != i) continue;

            int markerIndex = markerIds[markerOffset];
            SpritePool.posX[markerIndex] = j % 23 * 52;
            SpritePool.posY[markerIndex] = j / 23 * 52;

            // Alpha fades over 120 pixels: a cell 52 pixels away gets 1 - 52 / 120 = 0.567 and
            // draws at 0.497; cells 120 or more away are skipped.
            float dx = SpritePool.posX[markerIndex] - mouseX, dy = SpritePool.posY[markerIndex] - mouseY,
                    distance = 1.0f - (float)Math.sqrt(dx * dx + dy * dy) / 120.0f;

            if(distance > 0.0f)
            {
                SpritePool.alpha[markerIndex] = distance * 0.7f + 0.1f;
                SpritePool.draw(markerIndex);
            }
        }
    }

    /**
     * Walks pathDirs from startPos, drawing marker 0 at alpha 0.8 on each cell up to and including
     * the exit; nothing is drawn when startPos has no direction.
     */
    public void traceRoute(int startPos, int lane)
    {
        SpritePool.alpha[markerIds[0]] = 0.8f;
        int dirs[] = instance.pathDirs[lane];
        int i = startPos, markerIndex = markerIds[0];
        if(dirs[i] != -1)
        {
            boolean finished = false;
            int chainLength = 0;
            while(!finished)
            {
                SpritePool.posX[markerIndex] = i % 23 * 52;
                SpritePool.posY[markerIndex] = i / 23 * 52;
                SpritePool.draw(markerIndex);

                ++chainLength;
                // The 345-step cap ends the walk even if the directions form a loop.
                finished = i == exitTiles[lane] || chainLength > 345;

                // Each case steps opposite to the neighbour offset that set it, moving one cell
                // back toward the exit.
                switch (dirs[i])
                {
                    case 0: ++i; break;
                    case 1: i += 23; break;
                    case 2: --i; break;
                    case 3: i -= 23; break;
                }
            }
        }
    }

    /**
     * Canvas mode makes one 1196 by 780 surface, retried up to five times on OutOfMemoryError with
     * garbage collection and a 500 ms pause after each attempt; after five failures it shows a
     * memory warning and keeps an empty list. Other modes make six tiles.
     */
    private void createSurfaces()
    {
        Runtime.getRuntime().gc();

        if(RenderContext.renderMode == RenderContext.MODE_ANDROID_CANVAS)
        {
            surfaces = new OffscreenCanvas[1];
            surfaces[0] = new OffscreenCanvas();
            boolean created = false;
            for(int i = 0; i < 5 && !created; ++i)
            {
                try
                {
                    surfaces[0].resize(1196, 780, false, 1.0f);
                    created = true;
                }
                catch(OutOfMemoryError e)
                {
                    Log.e("Myth Defense", Log.getStackTraceString(e));
                    surfaces[0].release();
                }
                Runtime.getRuntime().gc();
                SystemClock.sleep(500);
            }
            if(!created)
            {
                GameController.showMemoryWarning();
                surfaces = new OffscreenCanvas[0];
            }
            else configureSurface(0);
        }
        else
        {
            surfaces = new OffscreenCanvas[6];
            for(int i = 0; i < surfaces.length; ++i)
            {
                surfaces[i] = new OffscreenCanvas();
                surfaces[i].resize(surfaceWidths[i % 2], surfaceHeights[i / 2], false, 1.0f);
                configureSurface(i);
            }
        }
    }

    /**
     * Places the surface sprite at its tile offset and refreshes its vertices.
     */
    private void configureSurface(int index)
    {
        SpritePool.posX[surfaces[index].getSpriteId()] = surfaceOffsetX[index % 2];
        SpritePool.posY[surfaces[index].getSpriteId()] = surfaceOffsetY[index / 2];
        SpritePool.renderMode[surfaces[index].getSpriteId()] = 0;
        SpritePool.blendParam[surfaces[index].getSpriteId()] = 1;
        SpritePool.updateVertices(surfaces[index].getSpriteId());
    }

    /**
     * World point is clamped to the 1196 by 780 map, then divided by 52. Example: screen (300,
     * 200), offset (100, 50), zoom 2 gives world (100, 75), column 1, row 1, cell 24; off-map
     * points snap to an edge cell.
     */
    public int tileAt(float screenX, float screenY)
    {
        float worldX = (screenX - offsetX) / zoom, worldY = (screenY - offsetY) / zoom;
        float safeX = worldX > 1195.0f ? 1195.0f : worldX;
        if(safeX < 0) safeX = 0;
        float safeY = worldY > 779.0f ? 779.0f : worldY;
        if(safeY < 0) safeY = 0;
        int tileX = (int)safeX / 52 % 23;
        int tileY = (int)safeY / 52;
        int result = tileX + tileY * 23;
        if(result < 0 || result >= 345) return -1;
        return result;
    }

    /**
     * Cell 24 is column 1, row 1, so both centres are 1.5 * 52 = 78.
     */
    public static float tileCenterX(int cellNum) { return ((cellNum % 23) + 0.5f) * 52.0f; }
    public static float tileCenterY(int cellNum) { return ((cellNum / 23) + 0.5f) * 52.0f; }

    public static boolean overlaps(float left, float top, float right, float bottom)
    {
        if(clipLeft > right || clipTop > bottom || clipRight < left || clipBottom < top) return false; // fully clipped;
        return true;
    }

    /**
     * Overlays with layer bit 2 pulse at alpha (0.5 sin + 0.5) * 1.3 - 0.4, floored at 0 and
     * peaking at 0.9, so each stays dark part of the cycle; adding i puts overlays out of phase.
     */
    public void update(float elapsed)
    {
        time += 3.0f * elapsed;
        for(int i = pathCount; i < elementIds.length; ++i)
        {
            if((SpritePool.layer[elementIds[i]] & 2) != 0)
            {
                float level = (0.5f * (float)Math.sin(time + i) + 0.5f) * 1.3f - 0.4f;
                if(level < 0.0f) level = 0.0f;
                SpritePool.alpha[elementIds[i]] = level;
            }
        }
        decayThreat(elapsed);
    }

    // decays one quarter of the threat map per call
    private void decayThreat(float elapsed)
    {
        // Caps each value at 1, then subtracts (1.5v + 1) * elapsed * 0.007, floored at 0: v = 1
        // with elapsed 10 drops to 0.825. Each block of 345 entries is touched only every fourth
        // call.
        for(int index = heatFrame * 345, limit = (heatFrame + 1) * 345;
            index < limit; ++index)
        {
            if(threatMap[index] > 1.0f) threatMap[index] = 1.0f;
            threatMap[index] -= (1.5f * threatMap[index] + 1.0f) * elapsed * 0.007f;
            if(threatMap[index] < 0.0f) threatMap[index] = 0.0f;
        }
        heatFrame = (heatFrame + 1) % 4;
    }

    /**
     * Two values per byte, so 1380 values need 690 bytes.
     */
    public int getThreatCount() { return threatMap.length / 2; } // pack 2 floats to 1 byte

    /**
     * Each value times 15 becomes a 4-bit level, the first in the low nibble: 0.5 and 1.0 give 7
     * and 15, byte 0xF7. Returns the bytes written.
     */
    public int writeThreat(byte[] stream, int dest)
    {
        int length = threatMap.length / 2;
        for(int i = 0; i < length; ++i)
        {
            // little-endian
            stream[i + dest] = (byte)((byte)(threatMap[i * 2] * 15) | (((byte)(threatMap[i * 2 + 1] * 15) << 4) & 0xf0));
        }
        return length;
    }

    /**
     * Returns 0 and leaves the map unchanged when fewer than 690 bytes remain from src; otherwise
     * each nibble n reads back as n / 15, so 7 gives about 0.467.
     */
    public int readThreat(byte[] stream, int src)
    {
        int length = threatMap.length / 2;
        if(length + src > stream.length) return 0;
        for(int i = 0; i < length; ++i)
        {
            // little-endian
            threatMap[i * 2] = (stream[i + src] & 0xf) / 15.0f;
            // The mask after the shift drops the sign bits a negative byte carries.
            threatMap[i * 2 + 1] = ((stream[i + src] >> 4) & 0xf) / 15.0f;
        }
        return length;
    }
}
