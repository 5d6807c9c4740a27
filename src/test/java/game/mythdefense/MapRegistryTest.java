/*
 * Loads StageConfigTable, then checks that findMap returns the very row objects for map ids 101
 * and 118 (rows 0 and 17) and null for 119.
 */
package game.mythdefense;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class MapRegistryTest {

    @Test
    public void findMapGivesTheStageRowOfAMapIdAndNullForAnUnknownOne() {
        StageConfigTable.load();

        assertSame(StageConfigTable.stages[0], MapRegistry.findMap(101, null));
        assertSame(StageConfigTable.stages[17], MapRegistry.findMap(118, null));
        assertNull(MapRegistry.findMap(119, null));
    }
}
