/*
 * Generates a random 23 by 15 cell map and returns it as one int array. generate resets two shared
 * static grids, then places an entrance and an exit template for each path, then obstacle
 * templates and treasure templates. Each placement is appended to mapData as a five-int record.
 * tryPlaceTemplate stamps a template's cell values into occupiedMap and marks its pixel footprint
 * in blockedMap, so later placements can be refused when they overlap it. A treasure is kept only
 * when GameMap.checkPathsClear still accepts the start and end cells that placeEntrances recorded.
 * The result is saved as genmap.md through MapRegistry.
 */
package game.mythdefense;

import android.util.Log;

import game.engine.ArrayUtils;
import game.engine.TextureMath;

public class MapGenerator {
	/**
	 * Pixels per grid cell: cell coordinates are multiplied by it to give record positions, and
	 * pixel extents are divided by it to find the cells they cover.
	 */
	private static final int CELL_SIZE = 52;
	private static final int MAP_WIDTH = 23;
	private static final int MAP_HEIGHT = 15;
	
	/**
	 * Flag bit set in slot 3 of a map or object record when the template's flip flag is 1.
	 */
	private static final int ROTATE = 1;
		
	// id, x offset, y offset, width, height, columns, rows, anchor cell,
	// object id, object x, object y, flip flag, then one value per cell
	private static final int pieces[][] = {
		{0},
		
		{1, 0, 12, 120, 248, 2, 5, 4, 1, 0, 88, 0, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0},
		{1, -16, 12, 120, 248, 2, 5, 5, 1, 104, 88, 1, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0},
		{2, 20, 0, 220, 120, 5, 2, 2, 2, 97, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0},
		{3, -126, -3, 230, 270, 2, 5, 5, 3, 83, 77, 0, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0},
		{3, 0, -3, 230, 270, 2, 5, 4, 3, 21, 77, 1, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0},
		{4, 12, -16, 230, 120, 5, 2, 7, 4, 97, 81, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0},
		{5, -3, -2, 64, 73, 1, 1, -1, -1, 0, 0, 0, 0},
		{6, -13, -7, 76, 126, 1, 2, -1, -1, 0, 0, 0, 0, 0},
		{7, -6, -6, 170, 70, 3, 1, -1, -1, 0, 0, 0, 0, 0, 0},
		{8, 0, 0, 52, 54, 1, 1, -1, -1, 0, 0, 0, 0},
		{9, -3, -5, 114, 120, 2, 2, -1, -1, 0, 0, 0, 0, 0, 0, 0},
		{10, -12, 5, 75, 96, 1, 2, -1, -1, 0, 0, 0, 0, 0},
		{11, -7, 0, 66, 58, 1, 1, -1, 11, -6, -46, 0, 0},
		{12, -2, -3, 114, 110, 2, 2, -1, -1, 0, 0, 0, 0, 0, 0, 0},

		{101, -58, -38, 324, 175, 4, 2, -1, -1, 0, 0, 0, 2, 2, 2, 1, 2, 3, 3, 2},
		{201, -67, -26, 330, 200, 4, 3, -1, -1, 0, 0, 0, 2, 3, 2, 1, 3, 3, 3, 2, 1, 2, 3, 2},
		{202, -88, -16, 200, 100, 1, 1, -1, -1, 0, 0, 0, 0},
		{203, -5, -1, 112, 54, 2, 1, -1, -1, 0, 0, 0, 0, 0},

		{401, -2, -2, 54, 56, 1, 1, -1, -1, 0, 0, 0, 0},
		{402, 1, -2, 49, 59, 1, 1, -1, -1, 0, 0, 0, 0},
		{403, 2, -4, 48, 62, 1, 1, -1, -1, 0, 0, 0, 0},
		{404, 2, -2, 55, 72, 1, 1, -1, -1, 0, 0, 0, 0},
	};
	
	/**
	 * Header of 15 slots, five-int template records, a 99999 marker, any object records, another
	 * 99999 marker, then the occupiedMap grid; mapDataLength counts the slots in use.
	 */
	private static int mapData[] = null;
    private static int mapDataLength = 0;
    
    /**
     * Records for templates whose object id is not -1: object id, pixel x, pixel y and flags,
     * advanced five slots at a time.
     */
    private static int objectData[] = null;
    private static int objectDataLength = 0;

	/**
	 * Row-major cells at y * MAP_WIDTH + x; templates overwrite cell values, and path ends receive
	 * 9001xx and 9002xx markers.
	 */
	private static int occupiedMap[] = null;
	/**
	 * A cell is set to 1 wherever an earlier template's pixel rectangle reaches; non-overlapping
	 * placements touching it are refused.
	 */
	private static int blockedMap[] = null;
	
	/**
	 * Flat cell indices of each path's entrance and exit, passed to GameMap.checkPathsClear; their
	 * three slots allow at most three paths.
	 */
	private static int start[] = null;
	private static int end[] = null;
	
	private static int pathCount = 0;
	
	static {
		occupiedMap = new int[MAP_WIDTH * MAP_HEIGHT];
		blockedMap = new int[MAP_WIDTH * MAP_HEIGHT];
		
		start = new int[3];
		end = new int[3];
	}
	
	/**
	 * Replaces only mapData with the last saved map; mapDataLength and the grids keep their
	 * current values.
	 */
	public static void reloadMap() {
		loadMapFile();
	}
	
	private static void loadMapFile() {
		mapData = MapRegistry.loadMap("genmap.md");
	}
	
	/**
	 * Order matters: the grids are reset first, entrances come before pieces so the treasure path
	 * check has start and end cells, and occupiedMap is appended last so it reflects every kept
	 * placement.
	 */
	public static int[] generate(int level, int paths, int treasuresTotal, int obsTotal) {
		
		mapData = new int[64];
		mapDataLength = 0;
		
		objectData = new int[64];
		objectDataLength = 0;
		
		mapData[1] = 10000;
		mapData[3] = 100;
		mapData[5] = 0;
		mapData[8] = 0;
		mapData[9] = (paths - 1) * 90;
		
		mapData[2] = level;
		mapData[4] |= 0;
		
		initGrid();
		
		// Template records begin after the 15 header slots.
		mapDataLength = 15;
		
		placeEntrances(paths);
		
        placeObjects(level, treasuresTotal, obsTotal);

        // Object records follow the template records and the marker written by placeObjects.
        if(objectDataLength > 0) {
        	mapData = ArrayUtils.concatArrays(mapData, mapDataLength, objectData, objectDataLength);
        	mapDataLength = mapData.length;
        }
        
	    mapData = ArrayUtils.setAt(mapData, mapDataLength, 99999);
	    mapDataLength ++;
	    
	    // The grid is appended last, as occupiedMap.length = 345 ints.
	    mapData = ArrayUtils.concatArrays(mapData, mapDataLength, occupiedMap, occupiedMap.length);
		
		MapRegistry.saveMap(mapData, "genmap.md");
		
		return mapData;
	}
	
	public static int[] getMapData() {
		return mapData;
	}

    /**
     * Obstacles go first and are never path-checked; the 99999 marker then closes the template
     * records.
     */
    private static void placeObjects(int level, int treasuresTotal, int obsTotal) {
   	
    	placePieces(level, obsTotal, false, true);
 
		placePieces(level, treasuresTotal, true, false);
		
	    mapData = ArrayUtils.setAt(mapData, mapDataLength, 99999);
	    mapDataLength ++;

    }

	/**
	 * maxCount is counted in matching cells, not templates. Candidates are visited round-robin
	 * from a random start for at most four passes over the list, so fewer than maxCount may be
	 * placed.
	 */
	private static void placePieces(int obsLevel, int maxCount, boolean single, boolean multi) {

    	int candidates[] = collectTemplates(obsLevel, single, multi);
    	
    	// candidates holds (template row, cell count) pairs.
    	int total = candidates.length / 2;
    	if(total == 0) {
    		return;
    	}
    	
		int found = 0;
		int id = TextureMath.randomInt(total);
		
		for(int i = 0; i < total * 4;i ++) {
			
			if(found >= maxCount) break;
			
			int n = (i + id) % total;
			
			boolean pieceFound = false;
			
			// tryPlaceTemplate edits the grids in place and appends records, so these snapshots
			// allow a rejected treasure to be rolled back.
			int[] lastMap = ArrayUtils.copyArray(occupiedMap);
			int[] prevCellMap = ArrayUtils.copyArray(blockedMap);
			int prevMapDataLength = mapDataLength;
			int prevObjectDataLength = objectDataLength;
			
			
			int j = 0;
			
			// Up to 16 random anchor cells are tried; clamping refuses any footprint within two
			// cells of the edge.
			while(!pieceFound && j < 16) {
				
				int x = TextureMath.randomInt(20 - 3) + 3; 
				int y =  TextureMath.randomInt(12 - 3) + 3; 
		
				pieceFound = tryPlaceTemplate(x, y, candidates[n * 2], true, false);
				
				j++;
			}
			
			if(pieceFound) {
				// undo the placement if it blocks a path
				if(single && !GameMap.checkPathsClear(0, occupiedMap, start, end, pathCount)) {
					occupiedMap = lastMap;
					blockedMap = prevCellMap;
					// Restoring the lengths discards the appended records, whose slots the next
					// placement overwrites.
					mapDataLength = prevMapDataLength;
					objectDataLength = prevObjectDataLength;
				} else {
					// Example: template 101 has seven cells above 1, so one obstacle placement
					// adds 7 to found.
					found += candidates[n * 2 + 1];
				}
			}
		}
	}

	/**
	 * Scans from row 7, past the empty row 0 and the entrance and exit rows 1 to 6. A row
	 * qualifies when id / 100 is 0 or equals obsLevel, e.g. 201 at level 2. A row is listed only
	 * if at least one cell counts.
	 */
	private static int[] collectTemplates(int obsLevel, boolean single, boolean multi) {

		// Room for 32 pairs.
		int[] candidates = new int[64];
		int n = 0;
		
		for(int i = 7; i < pieces.length;i ++) {
			
			candidates[n + 0] = -1;
			candidates[n + 1] = 0;
			
			if(pieces[i][0] / 100 == 0 || pieces[i][0] / 100 == obsLevel) {
				
				for(int j = 12; j < pieces[i].length; j++) {
					
					// With single true and multi false this reduces to value == 0; with single
					// false and multi true, to value > 1.
					if((pieces[i][j] != 0 || single) && (pieces[i][j] == 0 && single || pieces[i][j] > 1 && multi)) {
						candidates[n + 0] = i; 
						candidates[n + 1] ++;
					}
				}
				
				if(candidates[n + 0] != -1) {
					n += 2;
				}
			}  
		}
		
		return ArrayUtils.truncateArray(candidates, n);
	}
 
	private static void placeEntrances(int paths) {
		
		pathCount = 0;
		
		// 35 cells: 9 on the left edge (x 0, rows 3 to 11), 9 on the right edge (x 22, same rows),
		// 17 on the top edge (y 0, columns 3 to 19).
		int[] startPos = new int[10 + 10 + 15];
		
		int count = 0;
		for(int i = 0; i < 9;i ++) {
			startPos[count] = (i + 3) * MAP_WIDTH; 
			count ++;
		}
		for(int i = 0; i < 9;i ++) {
			startPos[count] = (i + 3 + 1) * MAP_WIDTH - 1; 
			count ++;
		}
		for(int i = 0; i < 17;i ++) {
			startPos[count] = (i) + 3;
			count ++;
		}
		
		for(int j = 0;j < paths;j ++) {

			int pos = (int)(Math.random() * 4096) % startPos.length;
			int x = startPos[pos] % MAP_WIDTH;
			int y = startPos[pos] / MAP_WIDTH;
	
			if(x != 0 && x != 22 && y != 0 && x != 14) {
				Log.e("TEST", "xxx");
			}
			
			int w = 0;
			
			// retry this path on an occupied position
			if(blockedMap[startPos[pos]] > 0) {
				// Retries this path index with another random cell, so the loop ends only after
				// every path is placed.
				j --;
				continue;
			}
			
			// pos 0 to 8 is the left edge and uses template row 1, 9 to 17 is the right edge and
			// uses row 2, and 18 to 34 is the top edge and uses row 3.
			if(pos >= 9 * 2) {
				w = 3;
			} else if(pos >= 9) {
				w = 2;
			} else {
				w = 1;
			}
				
			// Subtracting the anchor's column and row puts the anchor cell on (x, y). Example: row
			// 1 has anchor 4 in 2 columns, i.e. column 0, row 2, so a left entrance at (0, 7) is
			// stamped from (0, 5).
			boolean success = tryPlaceTemplate(x - pieces[w][7] % pieces[w][5], y - pieces[w][7] / pieces[w][5], w, false, false);
			if(success) {
				// j = 0 gives 900111 here and 900211 at the exit; j = 1 gives 900121 and 900221.
				setCell((j + 1) * 10 + 100 + 900000 + 1, occupiedMap, x, y);
				start[pathCount] = y * MAP_WIDTH + x;
			
				// Mirrored column: x 0 maps to 22, and x 22 maps to 0.
				int k = 22 - x;
				
				// the exit lies on the opposite side of the map
				if(w < 3) {
					// Exit templates are rows w + 3 and may overlap blocked cells; their result is
					// not checked.
					tryPlaceTemplate(k - pieces[w + 3][7] % pieces[w + 3][5], y - pieces[w + 3][7] / pieces[w + 3][5], w + 3, false, true);
					setCell((j + 1) * 10 + 200 + 900000 + 1, occupiedMap, k, y);
					end[pathCount++] = y * MAP_WIDTH + k;
				} else {
					// Top entrances exit on the bottom row, 14.
					int l = 14 - y;

					tryPlaceTemplate(x - pieces[w + 3][7] % pieces[w + 3][5], l - pieces[w + 3][7] / pieces[w + 3][5], w + 3, false, true);
					setCell((j + 1) * 10 + 200 + 900000 + 1, occupiedMap, x, l);
					end[pathCount++] = l * MAP_WIDTH + x;
				}
			} else {
				j --;
			}
		}
	}

	/**
	 * Interior cells (x 2 to 20, y 2 to 12) become 1 and the two-cell border becomes 0 in
	 * occupiedMap; blockedMap is cleared.
	 */
	private static void initGrid() {
		
		for(int i = 0; i < occupiedMap.length; i ++) {
			occupiedMap[i] = 1;
			blockedMap[i] = 0;
		}
		
		for(int i = 0; i < MAP_WIDTH;i ++) {
			for(int j = 0;j < MAP_HEIGHT;j ++) {
				if(!(i >= 2 && i < MAP_WIDTH - 2 && j >= 2 && j < MAP_HEIGHT - 2)) {
					setCell(0, occupiedMap, i, j);
				}
			}
		}
	}
	
	/**
	 * Returns false only from the border and overlap checks; otherwise it marks the cell range
	 * blocked, copies the template's cells into occupiedMap starting at (x, y), and appends a map
	 * record plus an object record when the template has one.
	 */
	private static boolean tryPlaceTemplate(int x, int y, int w, boolean clamped, boolean overlapAllowed) {
		
		int x0 = (pieces[w][1] + x * CELL_SIZE);
		int x1 = x0 + pieces[w][3];
		
		// Integer division truncates toward zero. Example: id 5 (offset -3, width 64) at x = 5
		// gives x0 = 257 and x1 = 321, so cells 4 to 6.
		int minX = x0 / CELL_SIZE;
		int maxX = x1 / CELL_SIZE;
		int minY = pieces[w][2] / CELL_SIZE + y;
		int maxY = (pieces[w][2] + pieces[w][4]) / CELL_SIZE + y;
		
		if(clamped) {
			if(minX < 2 || maxX >= MAP_WIDTH - 2 || minY < 2 || maxY >= MAP_HEIGHT - 2) {
				return false;
			}
		}
		
		if(!overlapAllowed) {
			for(int i = minX; i <= maxX; i ++) {
				for(int j = minY; j <= maxY; j ++) {
					// getCell returns -1 off the map, so off-map cells never block.
					if(getCell(blockedMap, i, j) > 0) return false;
				}
			}
		}
		
		for(int i = minX; i <= maxX; i ++) {
			for(int j = minY; j <= maxY; j ++) {
				setCell(1, blockedMap, i, j);
			}
		}
		
		for(int i = 0; i < pieces[w][5]; i ++) {
			for(int j = 0; j < pieces[w][6]; j ++) {
				// Column i, row j sits at 12 + j * columns + i.
				int v = pieces[w][12 + j * pieces[w][5] + i];
				setCell(v, occupiedMap, i + x, j + y);
			}
		}
	
		if(mapData.length <= mapDataLength + 5) {
			mapData = ArrayUtils.growArray(mapData, 64);
		}
	
		int j = mapDataLength;
		
    	// Record: template id, pixel x, pixel y, flags, and 100 in the last slot.
    	mapData[j + 0] = pieces[w][0];
		mapData[j + 1] = x0;
		mapData[j + 2] = y * CELL_SIZE + pieces[w][2];
		mapData[j + 4] = 100;

		if(pieces[w][8] != -1) {
        	objectData[objectDataLength + 0] = pieces[w][8];
        	
        	// Object positions use the cell origin x * CELL_SIZE rather than x0, plus the
        	// template's object offsets.
        	objectData[objectDataLength + 1] = x * CELL_SIZE + pieces[w][9];
        	objectData[objectDataLength + 2] = y * CELL_SIZE + pieces[w][10];
        	
        	
        	if(pieces[w][11] == 1) {
        		objectData[objectDataLength + 3] |= ROTATE;
        	}
    		
    		objectDataLength += 5;
    	}
		
		// A flipped template stores its right edge. Example: row 2 (offset -16, width 120) at x =
		// 21 stores 1076 + 120 = 1196.
		if(pieces[w][11] == 1) {
			mapData[j + 3] |= ROTATE;
			mapData[j + 1] += pieces[w][3];
		}

		mapDataLength += 5;
		
		return true;
	}
	
	/**
	 * Writes outside the 23 by 15 grid are ignored.
	 */
	private static void setCell(int cell, int map[], int x, int y) {
		if(x < 0 || y < 0 || x >= MAP_WIDTH || y >= MAP_HEIGHT) return;
		map[y * MAP_WIDTH + x] = cell;
	}
	
	private static int getCell(int map[], int x, int y) {
		if(x < 0 || y < 0 || x >= MAP_WIDTH || y >= MAP_HEIGHT) return -1;
		return map[y * MAP_WIDTH + x];
	}
}
