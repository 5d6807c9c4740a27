package game.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EngineUtilsTest {

    @Test
    public void parseColorsReadsHexGradientAndDecimalTextureLocation() {
        // A raster text's gradient: (position, ARGB) pairs in hex.
        assertArrayEquals(new int[] {0, 0xFFFFCC00, 0xFF, 0x80CC3300},
                EngineUtils.parseColors("0,FFFFCC00,FF,80CC3300", true));
        // A sprite's texture_location: x, y, w, h.
        assertArrayEquals(new int[] {0, 39, 64, 32}, EngineUtils.parseColors("0, 39, 64, 32", false));
        // A layout without a gradient attribute hands over "".
        assertEquals(0, EngineUtils.parseColors("", true).length);
    }
}
