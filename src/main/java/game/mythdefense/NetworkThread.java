/*
 * A background worker that sends framed request packets to a remote peer through
 * EngineUtils.cipherBlock or encryptBlock, checks each reply and reports the result to the game.
 * queueRequest, queueVerify and setUserName store a request under stateLock and set pendingState
 * or stage to 3. run polls every 200 ms, claims a queued item by setting it to 1, then calls
 * processRequest or processPending. Load and save requests go another way: they are posted to an
 * Android Handler whose dispatch hands them to a two-thread executor. Results reach the game as
 * GameController.world message codes, or as stage and resultCode values that handleResult turns
 * into user messages.
 */
package game.mythdefense;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import app.input.FileHandles;
import game.engine.EngineUtils;
import game.engine.ResourceCodec;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class NetworkThread extends Thread {

    /**
     * Shared by every caller of writeRecord and guarded by bufferLock. It holds 3000 bytes until a
     * type-4000 record replaces it with an 18000-byte array, which is kept for later calls.
     */
    private static byte[] sendBuffer = new byte[3000];
    private static byte[] checksum = new byte[4];
    private static Lock bufferLock = new ReentrantLock();
    /**
     * Request slot state: 0 means idle, 3 means queued, 1 means run has claimed it. processRequest
     * sets it back to 0 after each handled request kind.
     */
    private AtomicInteger pendingState = new AtomicInteger(0);
    /**
     * Guards request, userName and mode while queue methods fill them and while run builds packets
     * from them.
     */
    private Lock stateLock = new ReentrantLock();
    /**
     * Guards primarySlot and secondarySlot, which handleLoad writes on an executor thread and
     * copyPrimary and copySecondary read from callers.
     */
    private Lock slotLock = new ReentrantLock();
    private ExecutorService executor = null;
    private Future<?> saveTask = null;
    private Future<?> loadTask = null;
    /**
     * One reused request object. Its difficulty field selects the request kind (2, 5 or 6) that
     * processRequest builds.
     */
    private SaveSlot request = new SaveSlot();
    private AtomicInteger resultCode = new AtomicInteger(0);
    private AtomicBoolean activeFlag = new AtomicBoolean(false);
    private AtomicBoolean verified = new AtomicBoolean(false);
    private CipherContext primarySlot = null;
    private CipherContext secondarySlot = null;
    /**
     * State of the name request handled by processPending: 0 idle, 3 queued, 1 running, then 4, 90
     * or 91 as the result until resetStage clears it.
     */
    private AtomicInteger stage = new AtomicInteger(0);
    public String userName = "";
    public int mode = 0;
    public Handler handler = null;
    String token = "";
    /**
     * syncAndWait spins until another party sets this true. It is volatile so that a write from
     * another thread is seen by the polling loop.
     */
    volatile boolean loaded = false;
    public float progress = 0;
    private boolean pending = false;
    public boolean done = false;
    /**
     * Scratch packet buffer filled by buildPacket and buildPayload, which are called from run.
     */
    private byte[] buffer = new byte[1000];
    private byte[] nonce = new byte[4];

    public NetworkThread() {
        // Two worker threads let one save and one load run at the same time.
        executor = Executors.newFixedThreadPool(2);

        // A Handler built without a Looper argument binds to the constructing thread's Looper, so
        // this constructor must run on a thread that has one.
        handler = new Handler() {
            public void handleMessage(Message msg) {
                dispatch(msg);
            }
        };
    }

    /**
     * Returns false without queuing when another request is still queued or running. Otherwise it
     * stores a profile request of kind 2 that run sends later.
     */
    public boolean queueRequest(CipherContext source) {
        if (pendingState.get() != 0) {
            return false;
        } else {
            // The request uses a private copy, so later changes to source by the caller do not
            // alter what is sent.
            CipherContext copy = new CipherContext();

            GameController.profile.copyFrom(copy, source);
            copy.words[0] = 4;
            copy.words[19] = GameController.profile.getState().profileSlot;
            stateLock.lock();

            try {
                request.title = "";
                request.difficulty = 2;
                request.profile = copy;
                if (GameController.isCleared) {
                    request.profile.offset = 2132;
                }
            } finally {
                stateLock.unlock();
            }

            // pendingState is set only after the lock is released, so when run sees 3 the request
            // is fully filled in.
            pendingState.set(3);
            return true;
        }
    }

    /**
     * Returns false when no primary context exists, either because no load has finished yet or
     * because the last load cleared the slot or failed to parse it.
     */
    public boolean copyPrimary(CipherContext target) {
        boolean flag = false;
        slotLock.lock();

        try {
            if (primarySlot != null) {
                // The copy is taken under slotLock so it cannot observe handleLoad while that
                // method is replacing the slots.
                GameController.profile.copyFrom(target, primarySlot);
                flag = true;
            }
        } finally {
            slotLock.unlock();
        }

        return flag;
    }

    /**
     * Same as copyPrimary, but for the second context parsed from a load reply.
     */
    public boolean copySecondary(CipherContext target) {
        boolean flag = false;
        slotLock.lock();

        try {
            if (secondarySlot != null) {
                GameController.profile.copyFrom(target, secondarySlot);
                flag = true;
            }
        } finally {
            slotLock.unlock();
        }

        return flag;
    }

    /**
     * Posts an arg1 = 7 message carrying GameController.appKey as the title. dispatch turns it
     * into handleLoad on the executor.
     */
    public void requestLoad() {
        Message message = new Message();
        message.arg1 = 7;

        SaveSlot slot = new SaveSlot();
        slot.difficulty = 7;
        slot.title = GameController.appKey;
        message.obj = slot;
        handler.sendMessage(message);
    }

    public boolean isVerified() {
        return verified.get();
    }

    /**
     * Queues a kind-6 request carrying s as its title, to be sent by run through processRequest.
     * It returns false while another request is pending.
     */
    public boolean queueVerify(String s) {
        if (pendingState.get() != 0) {
            return false;
        } else {
            stateLock.lock();

            try {
                request.title = s;
                request.difficulty = 6;
            } finally {
                stateLock.unlock();
            }

            pendingState.set(3);
            return true;
        }
    }

    /**
     * shutdownNow stops the executor for good, so any message that dispatch handles afterwards
     * will have its submit rejected.
     */
    public void cancelTasks() {
        if (saveTask != null) {
            saveTask.cancel(true);
        }

        if (loadTask != null) {
            loadTask.cancel(true);
        }

        if (executor != null) {
            executor.shutdownNow();
        }
    }

    /**
     * Routes arg1 24 to handleSave and arg1 7 to handleLoad off the Handler thread. saveTask and
     * loadTask keep only the latest Future of each kind for cancelTasks.
     */
    public void dispatch(Message message) {
        if (message.arg1 == 24 && message.obj instanceof SaveSlot) {
            SaveSlot slot = (SaveSlot) message.obj;
            saveTask = executor.submit(new Runnable() {
                public void run() {
                    handleSave(slot);
                }
            });
        }

        if (message.arg1 == 7 && message.obj instanceof SaveSlot) {
            final SaveSlot slot = (SaveSlot) message.obj;
            loadTask = executor.submit(new Runnable() {
                public void run() {
                    handleLoad(slot);
                }
            });
        }
    }

    /**
     * Ignored unless stage is 0, so a name request that is queued, running or awaiting
     * handleResult is not overwritten. Setting stage to 3 hands the request to run and
     * processPending.
     */
    public void setUserName(String name) {
        if (stage.get() == 0) {
            stateLock.lock();

            try {
                userName = name;
                mode = 7;
            } finally {
                stateLock.unlock();
            }

            stage.set(3);
        }
    }

    /**
     * Layout: type varint 90, an 18-byte zero-filled appKey field, a 16-byte name field, the mode
     * varint, a 4-byte nonce and a 2-byte checksum. It returns the total length.
     */
    public int buildPacket(String s, int mode) {
        int i = 0 + EngineUtils.writeVarInt(90, buffer, 0);
        for (int j = 0; j < 18; ++j) {
            buffer[i + j] = 0;
        }

        for (int k = 0; k < GameController.appKey.length(); ++k) {
            buffer[i + k] = (byte) GameController.appKey.charAt(k);
        }

        i += 18;
        if (s != null && !s.equals("")) {
            for (int n = 0; n < 16; ++n) {
                // Names longer than 16 characters are cut off, and shorter ones are padded with
                // 32. For example, "Bob" gives 3 encoded bytes followed by 13 padding bytes.
                buffer[i + n] = n < s.length() ? EngineUtils.encodeChar(s.charAt(n)) : 32;
            }
        } else {
            // An empty name is sent as 16 spaces
            for (int n = 0; n < 16; ++n) {
                buffer[i + n] = 32;
            }
        }

        i += 16;
        i += EngineUtils.writeVarInt(mode, buffer, i);
        // The nonce must be drawn before mixKey masks bytes 0..i, and it is appended afterwards so
        // the receiver can unmask, as verifyChecksum does with replies.
        EngineUtils.fillRandom(nonce);
        EngineUtils.mixKey(buffer, nonce, i);
        for (int n = 0; n < 4; ++n) {
            buffer[i + n] = nonce[n];
        }

        i += 4;
        // The checksum covers the masked bytes plus the nonce and is appended as a 2-byte char.
        int crc = EngineUtils.checksum(buffer, 0, i);
        i += ResourceCodec.writeChar((char)crc, buffer, i);
        return i;
    }

    /**
     * Clears only finished results (4, 90, 91). A queued (3) or running (1) name request is left
     * alone so it is not lost.
     */
    public void resetStage() {
        int i = stage.get();
        if (i != 1 && i != 3) {
            stage.set(0);
        }
    }

    public int getStage() {
        return stage.get();
    }

    /**
     * Runs on the worker thread after run changes stage from 3 to 1. It ends with stage 4 for a
     * bad or missing reply, 90 for an accepted reply, or 91 for a rejection or a local failure.
     */
    final void processPending() {
        boolean failed = false;
        boolean accepted = true;
        stateLock.lock();

        int i;
        try {
            // Built under stateLock because setUserName writes userName and mode under the same
            // lock.
            i = buildPacket(userName, mode);
        } finally {
            stateLock.unlock();
        }

        if (i != 0) {
            // Cleared first so that an accepted reply reaches handleResult with code 0. Only a 91
            // reply sets a nonzero code.
            resultCode.set(0);
            byte[] response = EngineUtils.cipherBlock(buffer, 0, i, EngineUtils.cipherKey);
            // Replies shorter than 11 bytes count as failed without checking; verifyChecksum would
            // otherwise index near the start of the array.
            if (response != null && response.length >= 11) {
                int j = verifyChecksum(response);
                if (j == -1) {
                    failed = true;
                    accepted = false;
                } else {
                    int k = response[0];
                    if (k != 90 && k != 91) {
                        failed = true;
                        accepted = false;
                    } else {
                        try {
                            if (k == 90) {
                                // Opcode 90 stores part of the reply, starting at index 1, in a
                                // file. If that write throws, accepted becomes false, giving stage
                                // 91 with resultCode 0.
                                EngineUtils.writeFile(StringDecoder.getString(40), response, 1, 132);
                            } else {
                                // Opcode 91 carries a reason code as an int at index 1, which
                                // handleResult maps to a message.
                                resultCode.set(ResourceCodec.readInt(response, 1));
                                accepted = false;
                            }
                        } catch (Exception exception) {
                            exception.printStackTrace();
                            accepted = false;
                        }
                    }
                }
            } else {
                failed = true;
                accepted = false;
            }

            if (failed) {
                stage.set(4);
            } else if (accepted) {
                stage.set(90);
            } else {
                stage.set(91);
            }
        }
    }

    /**
     * Blocks the calling thread in 100 ms sleeps until loaded turns true. It queues the name
     * request first, if stage is idle, and starts StartupTask with this thread.
     */
    public void syncAndWait(String name) {
        this.setUserName(name);
        FileHandles.now();
        loaded = false;
        (new StartupTask(this)).execute(new String[]{""});

        boolean interrupted = false;
        do {
            try {
                sleep(100L);
            } catch (InterruptedException exception) {
                // An interrupt does not end the wait. It is remembered and re-raised after the
                // loop, so the caller still sees the interrupt status.
                interrupted = true;
            }
        } while (!loaded);

        if (interrupted) {
            Thread.currentThread().interrupt();
        }

        // Reset so that the next call waits again instead of returning at once.
        loaded = false;
    }

    /**
     * Turns GameController.worker's result stage into UI feedback and then calls resetStage, so
     * the next setUserName is accepted. Stages 1 and 3 match no case and only reach resetStage,
     * which keeps them.
     */
    public void handleResult() {
        switch (GameController.worker.getStage()) {
            case 4:
                // Stage 4 shows message 350 when the network or storage is not ready. With no
                // world and storage ready, it sets done and clears progress.
                if (!EngineUtils.isNetworkReady()) {
                    EngineUtils.showMessage(Localization.getString(350), true);
                } else if (GameController.world == null) {
                    if (!EngineUtils.isStorageReady()) {
                        EngineUtils.showMessage(Localization.getString(350), true);
                    } else {
                        done = true;
                        progress = 0.0F;
                    }
                }
                break;
            case 90:
                // An accepted reply normally carries resultCode 0 because processPending cleared
                // it. A nonzero code here shows the same message, 349, as a 91 reply with code 0.
                if (resultCode.get() == 0) {
                    if (!EngineUtils.isStorageReady()) {
                        EngineUtils.showError(Localization.getString(351));
                    } else {
                        pending = true;
                    }
                } else {
                    EngineUtils.showError(Localization.getString(349));
                }
                break;
            case 91:
                // Codes 1 to 6 each select their own text, and code 1 opens a dialog instead of an
                // error. Any other code shows nothing.
                if (resultCode.get() == 1) {
                    EngineUtils.showDialog(Localization.getString(343), StringDecoder.getString(262));
                }

                if (resultCode.get() == 2) {
                    EngineUtils.showError(Localization.getString(344));
                }

                if (resultCode.get() == 3) {
                    EngineUtils.showError(Localization.getString(345));
                }

                if (resultCode.get() == 4) {
                    EngineUtils.showError(Localization.getString(346));
                }

                if (resultCode.get() == 5) {
                    EngineUtils.showError(Localization.getString(347));
                }

                if (resultCode.get() == 6) {
                    EngineUtils.showError(Localization.getString(348));
                }

                if (resultCode.get() == 0) {
                    EngineUtils.showError(Localization.getString(349));
                }
        }

        GameController.worker.resetStage();
    }

    /**
     * Builds into the shared sendBuffer, so callers must hold bufferLock. Layout: varint 80, an
     * 18-byte appKey field, then length-prefixed deviceId (at most 64) and s (at most 255), the
     * difficulty, a body, len, uptime in seconds, a session id (at most 31), byte 7,
     * protocolVersion, a nonce and a checksum.
     */
    private static int buildSaveBuffer(int len, String deviceId, String s, int difficulty, String payload, int[] values) {
        // Type 4000 carries an int array and needs the larger buffer
        if (len == 4000) {
            sendBuffer = new byte[18000];
        }

        int i = 0 + EngineUtils.writeVarInt(80, sendBuffer, 0);
        for (int j = 0; j < 18; ++j) {
            sendBuffer[i + j] = 0;
        }

        int keyLength = GameController.appKey.length();

        for (int j = 0; j < keyLength; ++j) {
            sendBuffer[i + j] = (byte) GameController.appKey.charAt(j);
        }

        i += 18;
        byte idBytes[] = deviceId.getBytes();
        int idLength = idBytes.length;
        // Each length is stored in one byte, so the caps keep it within a byte. For example, a
        // 300-byte s is cut to 255.
        if (idLength > 64) {
            idLength = 64;
        }

        sendBuffer[i++] = (byte) idLength;
        for (int j = 0; j < idLength; ++j) {
            sendBuffer[i + j] = idBytes[j];
        }

        i += idLength;
        byte textBytes[] = s.getBytes();
        int textLength = textBytes.length;
        if (textLength > 255) {
            textLength = 255;
        }

        sendBuffer[i++] = (byte) textLength;
        for (int j = 0; j < textLength; ++j) {
            sendBuffer[i + j] = textBytes[j];
        }

        i += textLength;
        i += EngineUtils.writeVarInt(difficulty, sendBuffer, i);
        // Type 4000 writes up to 4096 values at 4 bytes each, with a char length of count * 4. At
        // most that is 16384 bytes, leaving room in 18000 for the other fields.
        if (len == 4000) {
            int count = values.length;
            if (count > 4096) {
                count = 4096;
            }

            i += ResourceCodec.writeChar((char)(count * 4), sendBuffer, i);
            for (int j = 0; j < count; ++j) {
                EngineUtils.writeVarInt(values[j], sendBuffer, i);
                i += 4;
            }
        } else {
            byte payloadBytes[] = payload.getBytes();
            int payloadLength = payloadBytes.length;
            // Other types send a text payload cut to 1700 bytes, which keeps the record within the
            // 3000-byte default buffer.
            if (payloadLength > 1700) {
                payloadLength = 1700;
            }

            i += ResourceCodec.writeChar((char)payloadLength, sendBuffer, i);
            for (int j = 0; j < payloadLength; ++j) {
                sendBuffer[i + j] = payloadBytes[j];
            }

            i += payloadLength;
        }

        i += EngineUtils.writeVarInt(len, sendBuffer, i);
        // Uptime comes from SystemClock.elapsedRealtime, converted from milliseconds to seconds.
        i += EngineUtils.writeVarInt((int) (SystemClock.elapsedRealtime() / 1000L), sendBuffer, i);
        byte sessionBytes[] = EngineUtils.getSessionId().getBytes();
        int sessionLength = sessionBytes.length;
        if (sessionLength > 31) {
            sessionLength = 31;
        }

        sendBuffer[i++] = (byte) sessionLength;
        for (int j = 0; j < sessionLength; ++j) {
            sendBuffer[i + j] = sessionBytes[j];
        }

        i += sessionLength;
        sendBuffer[i++] = 7;
        i += EngineUtils.writeVarInt(EngineUtils.protocolVersion, sendBuffer, i);
        EngineUtils.fillRandom(checksum);
        EngineUtils.mixKey(sendBuffer, checksum, i);
        for (int j = 0; j < 4; ++j) {
            sendBuffer[i + j] = checksum[j];
        }

        i += 4;
        int crc = EngineUtils.checksum(sendBuffer, 0, i);
        i += ResourceCodec.writeChar((char)crc, sendBuffer, i);
        return i;
    }

    /**
     * Holds bufferLock across both the build and the cipher call, because sendBuffer is static and
     * shared between threads.
     */
    public static void writeRecord(int len, String deviceId, String s, int difficulty, String payload, int[] values) {
        bufferLock.lock();
        int i;
        try {
            i = buildSaveBuffer(len, deviceId, s, difficulty, payload, values);
            if (i != 0) {
                EngineUtils.cipherBlock(sendBuffer, 0, i, EngineUtils.packKey);
            }
        } finally {
            bufferLock.unlock();
        }
    }

    /**
     * Polling loop for queued requests. Both slots are checked on each pass, so a profile or
     * verify request and a name request can be handled one after the other on the same tick.
     */
    @Override
    public void run() {
        do {
            // The loop ends when GameController.isWorkerRunning turns false or the thread is interrupted
            // while sleeping.
            if (!GameController.isWorkerRunning) {
                return;
            }

            try {
                sleep(200L);
            } catch (InterruptedException e) {
                return;
            }

            // Setting the state to 1 before processing makes the queue methods refuse new requests
            // while this one is in flight.
            if (pendingState.get() == 3) {
                pendingState.set(1);
                processRequest(request);
            }
            if (stage.get() == 3) {
                stage.set(1);
                processPending();
            }
        } while (true);
    }

    /**
     * Fills buffer for request kinds 2, 5 and 6, each ending in a nonce and a 2-byte checksum. Any
     * other type returns 0 with nothing built.
     */
    private int buildPayload(int type, CipherContext cipherContext, String s) {
        int result = 0;

        switch (type) {
            case 2:
                int j = 0 + EngineUtils.writeVarInt(type, buffer, 0);
                // Kind 2 serializes the profile context through GameController.profile. The write
                // position is then advanced by computeSize plus 18 before the device fields are
                // added.
                GameController.profile.writeTo(cipherContext, buffer, j, true);
                j += GameController.profile.computeSize(cipherContext) + 18;
                byte idBytes[] = EngineUtils.getDeviceId().getBytes();
                int idLength = idBytes.length;
                if (idLength > 64) {
                    idLength = 64;
                }

                buffer[j++] = (byte) idLength;
                for (int n = 0; n < idLength; ++n) {
                    buffer[j + n] = idBytes[n];
                }

                j += idLength;
                byte nameBytes[] = EngineUtils.getDeviceName().getBytes();
                int nameLength = nameBytes.length;
                if (nameLength > 256) {
                    nameLength = 256;
                }

                buffer[j++] = (byte) nameLength;
                for (int n = 0; n < nameLength; ++n) {
                    buffer[j + n] = nameBytes[n];
                }

                j += nameLength;
                j += EngineUtils.writeVarInt(EngineUtils.getPlatformId(), buffer, j);
                j += EngineUtils.writeVarInt(Localization.getLanguageIndex(), buffer, j);
                j += EngineUtils.writeVarInt(EngineUtils.protocolVersion, buffer, j);
                EngineUtils.fillRandom(nonce);
                EngineUtils.mixKey(buffer, nonce, j);
                for (int n = 0; n < 4; ++n) {
                    buffer[j + n] = nonce[n];
                }

                j += 4;
                int crc = EngineUtils.checksum(buffer, 0, j);
                j += ResourceCodec.writeChar((char)crc, buffer, j);
                return j;

            case 5:
                int k = 0 + EngineUtils.writeVarInt(type, buffer, 0);
                // Kind 5 stores the string length in one byte and then writes each character as a
                // varint.
                byte count = (byte) s.length();
                buffer[k++] = count;
                for (int n = 0; n < count; ++n) {
                    k += EngineUtils.writeVarInt(s.charAt(n), buffer, k);
                }

                EngineUtils.fillRandom(nonce);
                EngineUtils.mixKey(buffer, nonce, k);
                for (int n = 0; n < 4; ++n) {
                    buffer[k + n] = nonce[n];
                }

                k += 4;
                int sum = EngineUtils.checksum(buffer, 0, k);
                k += ResourceCodec.writeChar((char)sum, buffer, k);
                return k;

            case 6:
                int pos = 0 + EngineUtils.writeVarInt(type, buffer, 0);
                for (int n = 0; n < 18; ++n) {
                    buffer[pos + n] = 0;
                }

                // Kind 6 copies s into an 18-byte zero-filled field, the same layout buildToken
                // uses for its title.
                for (int n = 0; n < s.length(); ++n) {
                    buffer[pos + n] = (byte) s.charAt(n);
                }

                pos += 18;
                pos += EngineUtils.writeVarInt(Localization.getLanguageIndex(), buffer, pos);
                pos += EngineUtils.writeVarInt(EngineUtils.protocolVersion, buffer, pos);
                EngineUtils.fillRandom(nonce);
                EngineUtils.mixKey(buffer, nonce, pos);
                for (int n = 0; n < 4; ++n) {
                    buffer[pos + n] = nonce[n];
                }

                pos += 4;
                int hash = EngineUtils.checksum(buffer, 0, pos);
                pos += ResourceCodec.writeChar((char)hash, buffer, pos);
                return pos;
        }

        return result;
    }

    /**
     * Runs on the worker thread with the shared request. Each kind posts one world message code
     * and returns pendingState to 0.
     */
    private void processRequest(SaveSlot slot) {
        boolean err = true;
        boolean ok = false;
        int i;
        byte[] response;

        if (slot.difficulty == 2) {
            stateLock.lock();

            try {
                i = buildPayload(2, slot.profile, slot.title);
            } finally {
                stateLock.unlock();
            }

            response = EngineUtils.cipherBlock(buffer, 0, i, EngineUtils.cipherKey);
            // Kind 2 outcomes: opcode 20 posts 130, opcode 2 posts 129, and a short reply, a bad
            // checksum or any other opcode posts 128.
            if (response != null && response.length >= 7) {
                int result = verifyChecksum(response);
                if (result == -1) {
                    ok = false;
                    err = true;
                } else {
                    byte opcode = response[0];
                    if (opcode == 20) {
                        ok = true;
                        err = false;
                    } else if (opcode != 2) {
                        ok = false;
                        err = true;
                    } else {
                        ok = false;
                        err = false;
                    }
                }
            } else {
                ok = false;
                err = true;
            }

            if (GameController.world != null) {
                if (ok) {
                    GameController.world.postMessageCode(130);
                } else if (err) {
                    GameController.world.postMessageCode(128);
                } else {
                    GameController.world.postMessageCode(129);
                }
            }

            pendingState.set(0);
        }

        if (slot.difficulty == 5) {
            stateLock.lock();

            try {
                i = buildPayload(5, null, slot.description);
            } finally {
                stateLock.unlock();
            }

            if (i == 0) {
                return;
            }

            response = EngineUtils.cipherBlock(buffer, 0, i, EngineUtils.cipherKey);
            if (response != null && response.length >= 8) {
                // Cleared before the reply is checked, so a bad kind-5 reply of 8 or more bytes
                // leaves activeFlag false. Only opcode 5 with response[1] == 1 sets it.
                activeFlag.set(false);

                if (verifyChecksum(response) == -1) {
                    err = true;
                } else if (response[0] != 5) {
                    err = true;
                } else {
                    activeFlag.set(response[1] == 1);
                    err = false;
                }
            } else {
                err = true;
            }

            if (GameController.world != null) {
                if (err) {
                    GameController.world.postMessageCode(126);
                } else {
                    GameController.world.postMessageCode(127);
                }
            }

            pendingState.set(0);
        }

        // err starts true, so a short or missing reply, or an opcode other than 20 or 6, posts
        // 124.
        if (slot.difficulty == 6) {
            stateLock.lock();

            try {
                i = buildPayload(6, null, slot.title);
            } finally {
                stateLock.unlock();
            }

            if (i == 0) {
                return;
            }

            response = EngineUtils.cipherBlock(buffer, 0, i, EngineUtils.cipherKey);
            if (response != null && response.length >= 8) {
                // Reset once the reply is at least 8 bytes, so a failed check clears an earlier
                // verification.
                verified.set(false);

                if (verifyChecksum(response) == -1) {
                    err = true;
                } else {
                    byte opcode = response[0];
                    if (opcode == 20) {
                        ok = true;
                        err = false;
                    } else if (opcode == 6) {
                        verified.set(response[1] == 1);
                        err = false;
                    }
                }
            }

            if (GameController.world != null) {
                if (ok) {
                    GameController.world.postMessageCode(130);
                } else if (err) {
                    GameController.world.postMessageCode(124);
                } else {
                    GameController.world.postMessageCode(125);
                }
            }

            pendingState.set(0);
        }
    }

    /**
     * Builds the fixed 28-byte load request: varint 7, an 18-byte title field, a nonce and a
     * 2-byte checksum. The whole array is returned, including any zero bytes after the checksum.
     */
    private byte[] buildToken(String s) {
        int i = 0;

        byte packet[] = new byte[28];
        byte[] nonce = new byte[4];
        i += EngineUtils.writeVarInt(7, packet, i);
        for (int j = 0; j < 18; ++j) {
            packet[i + j] = 0;
        }

        for (int k = 0; k < s.length(); ++k) {
            packet[i + k] = (byte) s.charAt(k);
        }

        i += 18;
        EngineUtils.fillRandom(nonce);
        EngineUtils.mixKey(packet, nonce, i);
        for (int l = 0; l < 4; ++l) {
            packet[i + l] = nonce[l];
        }

        i += 4;
        int crc = EngineUtils.checksum(packet, 0, i);
        i += ResourceCodec.writeChar((char)crc, packet, i);
        return packet;
    }

    /**
     * Runs on the executor. Status 0 posts 121, a wrong opcode (3) posts 123, and a short reply
     * (1) or bad checksum (2) posts 122.
     */
    private void handleLoad(SaveSlot slot) {
        int status = 0;
        int offset = 1;

        if (slot.difficulty == 7) {
            byte[] rp = buildToken(slot.title);
            rp = EngineUtils.cipherBlock(rp, 0, rp.length, EngineUtils.cipherKey);

            if (rp == null || rp.length < 7) {
                status = 1;
            } else {
                // Both slots are cleared before the checksum check, so a rejected reply leaves no
                // stale contexts for copyPrimary or copySecondary.
                slotLock.lock();
                try {
                    primarySlot = null;
                    secondarySlot = null;
                } finally {
                    slotLock.unlock();
                }

                if (verifyChecksum(rp) == -1) {
                    status = 2;
                } else {
                    byte opcode = rp[0];
                    if (opcode != 7) {
                        status = 3;
                    } else {
                        slotLock.lock();
                        try {
                            primarySlot = new CipherContext();
                            secondarySlot = new CipherContext();

                            // The second context follows the first one in the response
                            int i = GameController.profile.readFrom(primarySlot, rp, 1);
                            int delta;

                            // If the first parse fails, offset stays 1 and the second context is
                            // read from the same start. Otherwise it starts at i + 1; for example,
                            // a return of 40 gives 41.
                            if (i == -1) {
                                primarySlot = null;
                            } else {
                                offset = i + 1;
                            }

                            delta = GameController.profile.readFrom(secondarySlot, rp, offset);
                            if (delta == -1) {
                                secondarySlot = null;
                            } else {
                                offset += delta;
                            }
                        } finally {
                            slotLock.unlock();
                        }
                    }
                }
            }

            if (GameController.world != null) {
                if (status == 0) {
                    GameController.world.postMessageCode(121);
                } else if (status == 3) {
                    GameController.world.postMessageCode(123);
                } else {
                    GameController.world.postMessageCode(122);
                }
            }
        }
    }

    /**
     * Posts an arg1 = 24 message that dispatch runs as handleSave on the executor.
     */
    public void queueSave(int score, byte flags1, byte flags2) {
        Message message = new Message();
        message.arg1 = 24;

        SaveSlot slot = new SaveSlot();
        slot.difficulty = 24;
        slot.score = score;
        slot.flagsA = flags1;
        slot.flagsB = flags2;
        message.obj = slot;
        handler.sendMessage(message);
    }

    // Checks the trailing 2-byte checksum and unmasks the payload; returns the payload length or -1.
    private int verifyChecksum(byte[] response) {
        // For example, a 20-byte reply has its checksum at bytes 18 and 19 and its nonce at bytes
        // 14 to 17. It unmasks bytes 0 to 13 in place and returns 14.
        int pos = response.length;
        byte[] tailChecksum = new byte[4];
        int stored_hash = ResourceCodec.readChar(response, pos - 2);
        int computed_hash = EngineUtils.checksum(response, 0, pos - 2);
        if (stored_hash != computed_hash) {
            return -1;
        }

        for (int i = 0; i < 4; i++) {
            tailChecksum[i] = response[pos - 6 + i];
        }

        EngineUtils.mixKey(response, tailChecksum, pos - 6);
        return pos - 6;
    }

    // Same as verifyChecksum, but with a 4-byte checksum.
    private int verifyChecksumLong(byte[] response) {
        // For example, a 30-byte reply has its int checksum at bytes 26 to 29 and its nonce at
        // bytes 22 to 25, and it returns 22.
        int pos = response.length;

        byte[] tailChecksum = new byte[4];
        int stored_hash = ResourceCodec.readInt(response, pos - 4);
        int computed_hash = EngineUtils.checksum(response, 0, pos - 4);
        if (stored_hash != computed_hash) {
            return -1;
        }

        for (int i = 0; i < 4; i++) {
            tailChecksum[i] = response[pos - 8 + i];
        }

        EngineUtils.mixKey(response, tailChecksum, pos - 8);
        return pos - 8;
    }

    /**
     * Sends score, flagsB, flagsA, language and protocol in a 26-byte packet through encryptBlock.
     * The reply is checked with the 4-byte checksum form.
     */
    private void handleSave(SaveSlot slot) {
        byte[] saveBuffer = new byte[26];
        byte[] tailChecksum = new byte[4];
        int i = 0 + EngineUtils.writeVarInt(24, saveBuffer, 0);
        i += EngineUtils.writeVarInt(slot.score, saveBuffer, i);
        saveBuffer[i++] = slot.flagsB;
        saveBuffer[i++] = slot.flagsA;
        i += EngineUtils.writeVarInt(Localization.getLanguageIndex(), saveBuffer, i);
        i += EngineUtils.writeVarInt(EngineUtils.protocolVersion, saveBuffer, i);
        EngineUtils.fillRandom(tailChecksum);
        EngineUtils.mixKey(saveBuffer, tailChecksum, i);
        for (int j = 0; j < 4; j++) {
            saveBuffer[i++] = tailChecksum[j];
        }

        int k = EngineUtils.checksum(saveBuffer, 0, i);
        // Unlike the other builders, this one appends the checksum with writeVarInt, matching the
        // int-sized checksum that verifyChecksumLong reads from replies.
        i += EngineUtils.writeVarInt(k, saveBuffer, i);
        byte[] response = EngineUtils.encryptBlock(saveBuffer, 0, i);
        if (response == null || response.length == 0) {
            return;
        }

        int res = verifyChecksumLong(response);
        if (res <= -1) {
            return;
        }

        // Opcode 26 is rewritten to 24 in the local array and posts 130. Any other reply is stored
        // as news.
        if (response[0] == 26) {
            response[0] = 24;
            if (GameController.world != null) {
                GameController.world.postMessageCode(130);
            }
        } else {
            // Writes a checksum of the payload over the nonce position. The file then keeps the
            // payload plus that checksum and drops the final 4 bytes.
            EngineUtils.writeVarInt(EngineUtils.checksum(response, 0, response.length - 8), response, response.length - 8);
            EngineUtils.writeFile("news.dat", response, 0, response.length - 4);
            // The int at index 1 is passed to recordNews, and news.cnt is rewritten as a single
            // zero byte.
            int switched = ResourceCodec.readInt(response, 1);
            EngineUtils.recordNews(switched, StringDecoder.getString(322));
            EngineUtils.writeFile("news.cnt", new byte[1], 0, 1);
        }

    }
}
