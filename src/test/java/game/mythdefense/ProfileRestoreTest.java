/*
 * Drives NetworkThread.requestLoad against a plain ServerSocket that answers one length-prefixed
 * request with a hand-built restore reply, then checks what SaveManager holds. setUp fills the
 * static GameController fields the worker and surface use and points mythdefense.server at the
 * socket's port. restore waits until the worker's result reaches InputQueue.
 */
package game.mythdefense;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.input.InputEvent;
import app.input.InputQueue;
import game.engine.ElementTree;
import game.engine.EngineUtils;
import game.engine.GameSurface;
import game.engine.ResourceCodec;

@RunWith(RobolectricTestRunner.class)
public class ProfileRestoreTest {
    private ServerSocket server;

    @Before
    public void setUp() throws Exception {
        GameController.activity = Robolectric.buildActivity(main.class).get();
        GameController.viewport = new ElementTree();
        GameController.isCleared = false;
        InputQueue.init();
        GameController.world = new GameSurface(GameController.activity);
        GameController.profile = new SaveManager();
        GameController.worker = new NetworkThread();
        // Port 0 lets the system pick a free port, which is read back for the property.
        server = new ServerSocket(0);
        System.setProperty("mythdefense.server", "localhost:" + server.getLocalPort());
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty("mythdefense.server");
        server.close();
    }

    /**
     * words[12] is set to 1 so the slot counts as holding a record; the second test zeroes it.
     */
    static CipherContext profile(String name, int best) {
        CipherContext c = new CipherContext();
        c.name = name;
        c.words[2] = best;
        c.words[12] = 1;
        return c;
    }

    /**
     * The server's answer to the restore request (opcode 7): the opcode, both profiles as
     * SaveManager writes them, then the 4-byte key the data is mixed with and the checksum.
     */
    static byte[] restoreReply(CipherContext a, CipherContext b) {
        SaveManager s = GameController.profile;
        int sa = s.computeSize(a), sb = s.computeSize(b), n = 1 + sa + sb;
        // The reply holds the opcode, both profiles (n bytes), the 4-byte key and a 2-byte
        // checksum. For example, profiles of 100 bytes each give n = 201 and a 207-byte reply,
        // with the key at 201 to 204.
        byte[] reply = new byte[n + 6];
        reply[0] = 7;
        s.writeTo(a, reply, 1, false);
        s.writeTo(b, reply, 1 + sa, false);
        byte[] key = {5, 6, 7, 8};
        // Only the first n bytes are mixed, so the key appended after them stays plain.
        EngineUtils.mixKey(reply, key, n);
        System.arraycopy(key, 0, reply, n, 4);
        // The checksum spans the data and the key, and is cast to a char to fit its two bytes.
        ResourceCodec.writeChar((char) EngineUtils.checksum(reply, 0, n + 4), reply, n + 4);
        return reply;
    }

    /** Answers one request on the test's server with the reply. */
    void serveOnce(byte[] reply) {
        new Thread(() -> {
            // Handles one connection: reads a big-endian int length, reads and drops that many
            // request bytes, then writes the reply with its own length prefix. Any error is
            // swallowed, so a broken exchange shows up as the wait in restore running out.
            try (Socket s = server.accept()) {
                DataInputStream in = new DataInputStream(s.getInputStream());
                in.readFully(new byte[in.readInt()]);
                DataOutputStream out = new DataOutputStream(s.getOutputStream());
                out.writeInt(reply.length);
                out.write(reply);
                out.flush();
            } catch (Exception e) {
            }
        }).start();
    }

    /** Serves the two profiles to the worker's restore request and runs until its 121 is handled. */
    void restore(CipherContext a, CipherContext b) throws Exception {
        serveOnce(restoreReply(a, b));
        GameController.worker.requestLoad();
        // The load runs on the worker's pool; its 121 reaches the surface's handler.
        long end = System.currentTimeMillis() + 10000;
        while (InputQueue.instance.getEventCount() == 0 && System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
        InputEvent event = InputQueue.instance.pollEvent();
        assertEquals(14, event.type);
        assertEquals(5001, event.pointerId);
    }

    @Test
    public void restoredSlotsAreCopiedInAndTheBetterOneSelected() throws Exception {
        // Slot 1 holds 500 against slot 0's 100, so slot 1 is selected.
        restore(profile("ANN", 100), profile("BOB", 500));

        SaveManager profiles = GameController.profile;
        assertEquals("ANN", profiles.getProfile(0).name);
        assertEquals(100, profiles.getProfile(0).words[2]);
        assertEquals("BOB", profiles.getProfile(1).name);
        assertEquals(1, profiles.getState().profileSlot);
    }

    @Test
    public void aSlotWithoutARecordIsNotSelected() throws Exception {
        CipherContext b = profile("BOB", 500);
        // Without words[12] the 500 no longer wins: BOB is still copied into slot 1, but slot 0
        // stays selected.
        b.words[12] = 0;
        restore(profile("ANN", 100), b);

        assertEquals("BOB", GameController.profile.getProfile(1).name);
        assertEquals(0, GameController.profile.getState().profileSlot);
    }
}
