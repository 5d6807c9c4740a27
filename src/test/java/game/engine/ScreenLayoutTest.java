/*
 * Tests two paths through the screen code. SpriteLayer.load reads a layout tree that the test
 * builds in an IndexTable, writes with ResourceCodec.writeFile and serves from a temporary asset
 * zip. ScreenManager.transitionTo fades out, swaps screens once the fade is full, then fades back
 * in. setUp puts the renderer in canvas mode and resets the language, input queue, task queue and
 * timeout flag. treeFile, block and addAssets build the inputs. frame advances time in the same
 * order the game's draw loop uses.
 */
package game.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.input.InputEvent;
import app.input.InputQueue;
import game.mythdefense.GameController;
import game.mythdefense.Localization;
import game.mythdefense.MenuDialog;
import game.mythdefense.main;

@RunWith(RobolectricTestRunner.class)
public class ScreenLayoutTest {

    /** A screen as the game's are: the file gives the elements, onCreate runs after the load. */
    static class Layer extends SpriteLayer {
        /**
         * Counts onCreate calls, so a test can check that load ran it exactly once after reading
         * the file.
         */
        int created = 0;
        public void onCreate() { created++; }
        public void onTick(float t) { }
        public boolean onEvent(InputEvent e) { return false; }
    }

    @Before
    public void setUp() {
        GameController.activity = Robolectric.buildActivity(main.class).get();
        RenderContext.renderMode = RenderContext.MODE_ANDROID_CANVAS;
        RenderContext.init();
        RenderContext.renderer = new SceneRenderer();
        Localization.setLanguage(0);
        InputQueue.init();
        GameController.controller = new TaskQueue();
        // Cleared here so the transition test can check that a screen swap leaves it false.
        GameController.isTimeout = false;
    }

    /** The bytes ResourceCodec.writeFile gives for the table. */
    static byte[] treeFile(IndexTable t, int root) throws Exception {
        File tree = File.createTempFile("layout", ".tree");
        // writeFile returns 0 on success; the file is read back only after that check.
        assertEquals(0, ResourceCodec.writeFile(tree.getPath(), 2, t, root));
        return Files.readAllBytes(tree.toPath());
    }

    /**
     * SpriteLayer.load reads assets (mode 4): the files go into a small zip under assets/, which
     * is added to the app's AssetManager.
     */
    static void addAssets(String[] names, byte[][] contents) throws Exception {
        File zip = File.createTempFile("assets", ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (int i = 0; i < names.length; i++) {
                // The entries sit under assets/, so once the zip is added they are found by names
                // such as "t/layout.tree", with no prefix.
                out.putNextEntry(new ZipEntry("assets/" + names[i]));
                out.write(contents[i]);
            }
        }
        GameController.activity.getAssets().addAssetPath(zip.getPath());
    }

    static void block(IndexTable t, int root, int key, int path, int x, int y) {
        // setSlot makes a child of root under the block's kind key. Key 4 on it is the index of a
        // path string held on the root, and keys 7 and 8 are its x and y.
        int b = t.setSlot((byte) key, root, 0);
        t.putInt((byte) 4, path, b);
        t.putInt((byte) 7, x, b);
        t.putInt((byte) 8, y, b);
    }

    @Test
    public void loadGivesTheFileElementsInFileOrder() throws Exception {
        IndexTable t = new IndexTable();
        // Key 0, index 0 is the root node that every string and block hangs from.
        int root = t.findSlot((byte) 0, 0);
        for (String s : new String[] {"img/t/a.png", "img/t/font.xml"}) {
            byte[] p = s.getBytes();
            // Paths are appended under key 4 in this order, so path index 0 is a.png and index 1
            // is font.xml.
            t.putString((byte) 4, p, 0, (byte) p.length, root);
        }
        // Keys 1, 39, 17 and 40 make sprites, buttons, texts and raster texts. The six blocks give
        // two sprites (10,11) and (40,41), one button (20,21), two texts (30,31) and (50,51), and
        // one raster text (60,61). Each kind's array must keep file order.
        block(t, root, 1, 0, 10, 11);
        block(t, root, 39, 0, 20, 21);
        block(t, root, 17, 1, 30, 31);
        block(t, root, 1, 0, 40, 41);
        block(t, root, 17, 1, 50, 51);
        block(t, root, 40, 0, 60, 61);
        // The texts point at path 1, so this font description must exist as an asset for the load
        // to pass.
        String font = "<font><f pic=\"img/t/f.png\" codetable=\"AB\" sizex=\"8\" sizey=\"8\""
                + " frames_total=\"2\" frames_per_line=\"2\" line_height=\"8\"/></font>";
        addAssets(new String[] {"t/layout.tree", "img/t/font.xml"},
                new byte[][] {treeFile(t, root), font.getBytes("UTF-8")});

        Layer layer = new Layer();
        assertTrue(layer.load("t/layout.tree"));

        assertEquals(1, layer.created);
        assertEquals(2, layer.sprites.length);
        assertEquals(10, SpritePool.posX[layer.sprites[0]], 0);
        assertEquals(41, SpritePool.posY[layer.sprites[1]], 0);
        assertEquals(1, layer.buttons.length);
        assertEquals(20, layer.buttons[0].getX(), 0);
        assertEquals(2, layer.texts.length);
        assertEquals(30, layer.texts[0].x, 0);
        assertEquals(51, layer.texts[1].y, 0);
        assertEquals(1, layer.rasterTexts.length);
        assertEquals(61, layer.rasterTexts[0].getY(), 0);
    }

    @Test
    public void transitionChangesTheScreenOnceTheFadeIsOver() throws Exception {
        IndexTable t = new IndexTable();
        int root = t.findSlot((byte) 0, 0);
        byte[] empty = treeFile(t, root);
        // Both names get the same layout, a root with no children.
        addAssets(new String[] {"xml/levels/loading.tree", "xml/levels/menu.tree"}, new byte[][] {empty, empty});
        GameController.listener = new AudioPlayer();
        GameController.inventory = new MenuDialog();
        ScreenManager screens = new ScreenManager();
        GameController.state = screens;
        Layer first = new Layer(), second = new Layer();
        screens.registerScreen((byte) 0, first);
        screens.registerScreen((byte) 1, second);
        screens.changeScreen((byte) 0);
        // The fader's value is read from stage.values at sessionId shifted left by two, the same
        // index the assertions use.
        int fader = screens.sessionId << 2;

        screens.transitionTo((byte) 1);
        frame(0.2f);
        // Worked: the fade runs over 0.35 s, so after 0.2 s its value is 0.2/0.35 ≈ 0.571.
        assertEquals(0.2f / 0.35f, RenderContext.stage.values[fader], 0.001f);
        frame(0.2f);
        // After 0.4 s the value is clamped at 1, yet the swap has not happened: screen 0 is still
        // current and the second screen is not loaded.
        assertEquals(1, RenderContext.stage.values[fader], 0);
        assertEquals(0, screens.getCurrentIndex());
        assertFalse(second.isLoaded());

        // The swap comes on the next frame: the first screen is unloaded and the second is loaded.
        frame(0.1f);
        assertEquals(1, screens.getCurrentIndex());
        assertFalse(first.isLoaded());
        assertTrue(second.isLoaded());
        assertFalse(GameController.isTimeout);
        // A further 0.4 s is enough for the fade back in to bring the value down to 0.
        frame(0.4f);
        assertEquals(0, RenderContext.stage.values[fader], 0);
    }

    /** The timed part of a frame, in GameRenderer.draw's order. */
    static void frame(float dt) {
        // Queued tasks advance before the screen manager ticks, matching the game's own frame
        // order.
        GameController.controller.update(dt);
        GameController.state.tick(dt);
    }
}
