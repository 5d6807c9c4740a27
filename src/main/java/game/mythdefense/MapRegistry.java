package game.mythdefense;

import game.engine.EngineUtils;
import game.engine.ResourceCodec;

/**
 * Finds the map records GameMap loads: the stage maps of StageConfigTable (ids 101 to 118) and the
 * map MapGenerator made (id 10000), which is kept in private storage as 4-byte ints.
 */
public class MapRegistry {
	/**
	 * Asset folder of the map images, tried after the img/maps/ files.
	 */
	public static String assetPrefix = null;

	public static void init() {
		assetPrefix = "img/maps/";
	}

	/**
	 * Returns the record whose [1] is mapId, or null when no map has that id.
	 */
	public static int[] findMap(int mapId, Object unused) {
		int[] generated = MapGenerator.getMapData();
		if(generated != null && generated[1] == mapId) {
			return generated;
		}
		for(int i = 0; i < StageConfigTable.stages.length; i++) {
			if(StageConfigTable.stages[i][1] == mapId) {
				return StageConfigTable.stages[i];
			}
		}
		return null;
	}

	/**
	 * Returns null when the file is missing.
	 */
	public static int[] loadMap(String name) {
		byte[] data = EngineUtils.readFile(name);
		if(data == null) {
			return null;
		}
		int[] map = new int[data.length / 4];
		for(int i = 0; i < map.length; i++) {
			map[i] = ResourceCodec.readInt(data, i * 4);
		}
		return map;
	}

	public static void saveMap(int[] map, String name) {
		byte[] data = new byte[map.length * 4];
		for(int i = 0; i < map.length; i++) {
			ResourceCodec.writeInt(map[i], data, i * 4);
		}
		EngineUtils.writeFile(name, data, 0, data.length);
	}
}
