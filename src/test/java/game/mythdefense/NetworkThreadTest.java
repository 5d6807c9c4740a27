/*
 * Exercises NetworkThread's server exchanges over a real connection to a GameServerStub, whose
 * address is passed in through the mythdefense.server system property. setUp wires the static
 * GameController state (activity, file handles, input queue, profile, language, surface and
 * worker) before starting the server. waitFor runs whatever the worker posts to the main looper.
 * The tests cover a backup read back by a restore, a restore with no address set, and a news
 * request stored for the banner.
 */
package game.mythdefense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import app.input.FileHandles;
import app.input.InputQueue;
import game.engine.EngineUtils;
import game.engine.GameSurface;
import game.engine.ResourceCodec;
import game.server.GameServerStub;

/** The worker's exchanges with the game server, against the stand-in in stubs/game/server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NetworkThreadTest {
    /**
     * The server is built on this folder's root, and the news test writes news.bin there before
     * asking for it.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private GameServerStub server;

    @Before
    public void setUp() throws Exception {
        main activity = Robolectric.buildActivity(main.class).get();
        GameController.startGame(activity);
        FileHandles.init();
        FileHandles.setActivity(activity);
        InputQueue.init();
        GameController.appKey = "a148faa8d76b100a";
        GameController.setProfile(new SaveManager());
        Localization.setLanguage(0);
        GameController.set(new GameSurface(activity));
        GameController.setWorker(new NetworkThread());
        server = new GameServerStub(folder.getRoot(), 0).start();
        System.setProperty("mythdefense.server", server.getAddress());
    }

    @After
    public void tearDown() throws Exception {
        // Waiting for the worker first keeps a request from being in flight when the server stops.
        GameController.waitForWorker();
        server.stop();
        System.clearProperty("mythdefense.server");
    }

    /** Runs the main looper until done holds, for at most 5 s. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 100 rounds of 50 ms, about 5 s. It returns quietly on timeout, so each test
        // asserts the outcome itself.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    @Test
    public void backupAfterALevelComesBackThroughARestoreIntoTheProfileSlots() throws Exception {
        CipherContext casual = GameController.profile.getProfile(1);
        GameController.profile.initProfile(casual, "Ann", 1);
        casual.words[2] = 500;
        casual.words[12] = 3;
        GameController.profile.getState().profileSlot = 1;
        // What UnlockCheckTask queues after a level.
        assertTrue(GameController.worker.queueRequest(GameController.profile.getSelectedProfile()));
        // The start-up verify, once the backup is out, finds it.
        waitFor(() -> GameController.worker.queueVerify(GameController.appKey));
        // The waitFor above retries queueVerify until the worker accepts it; this one waits for
        // the verify result.
        waitFor(() -> GameController.worker.isVerified());
        assertTrue(GameController.worker.isVerified());

        // Clearing the slot and selecting slot 0 means only the restore can bring back the name
        // "Ann", the 500 and slot 1.
        GameController.profile.reset(casual);
        GameController.profile.getState().profileSlot = 0;
        // The "Yes" of the restore question.
        GameController.worker.requestLoad();
        waitFor(() -> GameController.profile.getState().profileSlot == 1);

        assertEquals("Ann", GameController.profile.getProfile(1).name);
        assertEquals(500, GameController.profile.getProfile(1).words[2]);
        assertEquals(1, GameController.profile.getState().profileSlot);
    }

    @Test
    public void restoreWithNoServerEndsInTheRestoreError() throws Exception {
        // With no address set, the restore ends in a dialog whose message is string 353.
        System.clearProperty("mythdefense.server");
        GameController.worker.requestLoad();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        assertEquals(Localization.getString(353), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void newsItemIsStoredAndTheBannerLoadsItsTitle() throws Exception {
        // id, version, title, url, subtitle, image length 0.
        String[] texts = { "Tower sale", "http://news.example", "" };
        // The size is the id int plus one version byte (5), three 2-byte lengths (6), two bytes
        // per character and a zero 4-byte image length: 5 + 6 + 2 × (10 + 19) + 4 = 73 bytes. The
        // empty subtitle adds only its length.
        byte[] item = new byte[5 + 6 + 2 * (texts[0].length() + texts[1].length()) + 4];
        // pos starts past the id and a version byte that stays zero.
        int pos = ResourceCodec.writeInt(7, item, 0) + 1;
        for (String text : texts) {
            pos += ResourceCodec.writeChar((char) text.length(), item, pos);
            for (char c : text.toCharArray()) pos += ResourceCodec.writeChar(c, item, pos);
        }
        Files.write(new File(folder.getRoot(), "news.bin").toPath(), item);
        // The news request of main.startGame.
        GameController.worker.queueSave(EngineUtils.toKey(StringDecoder.getString(322)), (byte) 0, (byte) 7);
        // news.cnt appears once the worker has stored the reply.
        waitFor(() -> EngineUtils.readFile("news.cnt") != null);

        NewsBanner banner = new NewsBanner();
        banner.load();
        assertEquals("Tower sale", banner.getTitle());
    }
}
