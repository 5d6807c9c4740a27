package game.mythdefense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StageConfigTableTest {

    @Test
    public void loadGivesEighteenStageRowsInTheMapDataLayout() {
        StageConfigTable.load();

        assertEquals(18, StageConfigTable.stages.length);
        for (int i = 0; i < 18; i++) {
            int[] row = StageConfigTable.stages[i];
            assertEquals(101 + i, row[1]);
            // Element records of five ints from index 15 up to a 99999 marker, then the overlay
            // records up to a second marker, as GameMap.applyMapData walks them.
            int ptr = 15;
            while (row[ptr] != 99999) ptr += 5;
            ptr++;
            while (row[ptr] != 99999) ptr += 5;
            assertTrue(ptr < row.length);
        }
    }
}
