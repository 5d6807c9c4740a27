package game.mythdefense;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.input.FileHandles;
import game.engine.ElementTree;
import game.engine.EngineUtils;
import game.engine.RenderContext;
import game.engine.ResourceCodec;

@RunWith(RobolectricTestRunner.class)
public class SavedFilesTest {

    @Before
    public void hub() {
        // Only what the files need: the activity's storage, the value tree and a profile.
        main activity = Robolectric.buildActivity(main.class).get();
        GameController.activity = activity;
        FileHandles.init();
        FileHandles.setActivity(activity);
        GameController.viewport = new ElementTree();
        GameController.profile = new SaveManager();
        GameController.appKey = "";
        GameController.isFlagged = false;
        // the news banner's image goes to the texture manager
        RenderContext.renderMode = RenderContext.MODE_ANDROID_CANVAS;
        RenderContext.init();
    }

    @Test
    public void savedProfileLoadsAgainWithItsFields() {
        CipherContext saved = GameController.profile.getProfile(0);
        saved.name = "Ann";
        saved.length = 1234567;
        saved.words[2] = 4500;
        saved.words[12] = 3;
        saved.keyBuffer[3] = 2;
        saved.dataBuffer[33] = 1;
        saved.counters[1] = 37;
        saved.charBuffer[5] = 14;
        assertTrue(GameController.profile.saveSlot(0));

        GameController.profile = new SaveManager();
        assertTrue(GameController.profile.load(false));
        CipherContext loaded = GameController.profile.getProfile(0);
        assertEquals("Ann", loaded.name);
        assertEquals(1234567, loaded.length);
        assertArrayEquals(saved.words, loaded.words);
        assertArrayEquals(saved.keyBuffer, loaded.keyBuffer);
        assertArrayEquals(saved.dataBuffer, loaded.dataBuffer);
        assertArrayEquals(saved.counters, loaded.counters);
        assertArrayEquals(saved.charBuffer, loaded.charBuffer);
    }

    @Test
    public void newsFileWithItsDigestPassesTheBannerCheck() {
        // As NetworkThread.handleSave stores a reply: opcode, id, version, title, url, subtitle,
        // image length, then the digest of all that.
        byte[] news = new byte[8 + 8 + 2 + 2 + 4 + 4];
        news[0] = 24;
        int pos = 6;
        pos += ResourceCodec.writeChar((char) 4, news, pos);
        for (char c : "News".toCharArray()) pos += ResourceCodec.writeChar(c, news, pos);
        pos += 2 + 2 + 4;
        ResourceCodec.writeInt(EngineUtils.checksum(news, 0, pos), news, pos);
        EngineUtils.writeFile("news.dat", news, 0, news.length);
        NewsBanner banner = new NewsBanner();
        banner.load();
        assertEquals("News", banner.getTitle());

        // One changed byte and the banner is skipped.
        news[9]++;
        EngineUtils.writeFile("news.dat", news, 0, news.length);
        banner.load();
        assertEquals("", banner.getTitle());
    }

    /**
     * A tree grown to read a file, as readFile grows it, keeps the lists it held: here a box whose
     * list lies past the old capacity of 8.
     */
    @Test
    public void treeGrownForAFileKeepsItsLists() {
        ElementTree tree = new ElementTree(4, 0, 0, 0, 0, 4);
        tree.findSlot((byte) 1, 3);
        tree.findSlot((byte) 2, 3);
        int box = tree.findSlot((byte) 3, 2);
        tree.putInt((byte) 4, 77, box);
        tree.setRange(8, 0, 0, 0, 0, 8, true);
        assertEquals(1, tree.lengthOf(box));
        assertEquals(77, tree.getInt(tree.lookup(box, 0)));
    }
}
