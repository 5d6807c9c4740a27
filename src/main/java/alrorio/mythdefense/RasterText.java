/*
 * Keeps one shared client that turns an opcode into a request: it packs the client id, device id,
 * time in seconds, token and opcode into JSON, runs the JSON through CryptoUtils with a key and IV
 * derived from appId and secret, and prefixes a marker byte. It then RSA-encrypts that with an
 * embedded public key and puts a hash in front. request() builds this on the caller's thread, and
 * a worker thread passes it to EngineUtils.cipherBlock and checks the reply. The worker stores the
 * reply in response and raises responseReady, which the caller polls. init must run before
 * getInstance returns non-null, and a token must be set before request.
 */
package alrorio.mythdefense;

import java.io.UnsupportedEncodingException;
import java.security.PublicKey;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

import android.os.SystemClock;

import app.input.InputQueue;
import game.engine.EngineUtils;
import game.mythdefense.CryptoUtils;
import game.mythdefense.KeyIvPair;
import game.mythdefense.StringDecoder;

public class RasterText {

    /**
     * Stays null until init runs, so getInstance returns null before then.
     */
    protected static RasterText instance = null;

    protected String appId = null;
    protected String clientId = null;
    protected String secret = null;
    protected String token = null;
    protected String cipherKey = null;
    public byte[] response = null;
    /**
     * Raised by the worker once response is final or an error is reported; request clears it
     * before and after each call.
     */
    public AtomicBoolean responseReady = new AtomicBoolean();

    private static byte[] tableBytes = new byte[]{ /* TABLE_BYTES */ };

    // Encrypted public key, decrypted with the derived key and IV in loadPublicKey()
    private static byte[] publicKeyBytes = new byte[]{ /* PUBLIC_KEY_BYTES */ };

    protected RasterText(String clientId, String appId, String secret) {
        this.appId = appId;
        this.clientId = clientId;
        this.secret = secret;
        this.token = null;
    }

    public static RasterText getInstance() {
        return instance;
    }

    /**
     * Later calls are ignored while an instance exists, so their credentials never take effect.
     */
    public static void init(String clientId, String appId, String secret) {
        if (instance == null) {
            instance = new RasterText(clientId, appId, secret);
        }
    }

    /**
     * A null token leaves any earlier token in place; with saveToken the new one is also persisted
     * together with the app credentials.
     */
    public void setToken(String token, boolean saveToken) {
        if (token != null) {
            this.token = token;
            if (saveToken) {
                EngineUtils.storeToken(this.token, appId, clientId, secret);
            }
        }
    }

    public boolean hasToken() {
        return token != null;
    }

    public String getToken() {
        return token;
    }

    public void setCipherKey(String key) {
        cipherKey = key;
    }

    protected void reportError(int errorCode) {
        InputQueue.instance.addEvent(18, errorCode);
    }

    public JSONObject buildPayload(int opcode) {
        // With no token this returns null; request avoids that path by checking hasToken first.
        if (token == null) return null;

        JSONObject obj = new JSONObject();
        try {
            obj.put(StringDecoder.getString(226), clientId);
            obj.put(StringDecoder.getString(231), EngineUtils.getDeviceId());
            // Whole seconds since the epoch, narrowed to int.
            obj.put(StringDecoder.getString(228), (int)(System.currentTimeMillis() / 1000L));
            obj.put(StringDecoder.getString(229), token);
            obj.put(StringDecoder.getString(383), "");
            obj.put(StringDecoder.getString(227), StringDecoder.getString(1));
            obj.put(StringDecoder.getString(382), opcode);
        } catch (Exception e) {
            // ignore
        }
        return obj;
    }

    public byte[] encryptJson(JSONObject obj) {
        String jsonStr = obj.toString();
        byte[] input = null;
        try {
            input = jsonStr.getBytes(CryptoUtils.charsetName);
        } catch (UnsupportedEncodingException e) {
            // ignore
        }

        // The key and IV depend only on appId and secret, so every payload uses the same pair.
        KeyIvPair keyIv = CryptoUtils.deriveKeyIv(appId, secret);
        return CryptoUtils.aesDecrypt(input, keyIv.key, keyIv.iv);
    }

    public byte[] buildRequest(int opcode) {
        // The single marker byte makes the request one byte longer than the processed JSON.
        byte[] marker = new byte[]{4};
        byte[] encrypted = encryptJson(buildPayload(opcode));
        return CryptoUtils.concat(new byte[][]{marker, encrypted});
    }

    private PublicKey loadPublicKey() {
        KeyIvPair keyIv = CryptoUtils.deriveKeyIv(appId, secret);
        // The stored key bytes are transformed and parsed again on every call to encryptForServer
        // or decryptResponse.
        byte[] keyBytes = CryptoUtils.aesEncrypt(publicKeyBytes, keyIv.key, keyIv.iv);
        return CryptoUtils.parsePublicKey(keyBytes);
    }

    public byte[] encryptForServer(byte[] input) {
        PublicKey pubKey = loadPublicKey();
        byte[] encrypted = CryptoUtils.rsaEncrypt(input, pubKey);
        // The output is the hash of the RSA bytes followed by those bytes.
        byte[] hash = CryptoUtils.hashBytes(encrypted);
        return CryptoUtils.concat(new byte[][]{hash, encrypted});
    }

    public byte[] decryptResponse(byte[] input) {
        if (input == null || input.length < 1) return null;

        PublicKey pubKey = loadPublicKey();
        byte[] decrypted = CryptoUtils.rsaDecrypt(input, pubKey);
        // Any first byte other than 20 yields null, which the worker reports as an error.
        if (decrypted[0] != 20) return null;

        // This key also depends on token and clientId, so the token must not change while a
        // request is in flight.
        KeyIvPair keyIv = CryptoUtils.deriveKeyIvFromParts(appId, secret, token, clientId);
        // Drops the leading byte, so a 5-byte decrypted array gives 4 bytes here.
        byte[] rest = new byte[decrypted.length - 1];
        System.arraycopy(decrypted, 1, rest, 0, decrypted.length - 1);
        return CryptoUtils.aesEncrypt(rest, keyIv.key, keyIv.iv);
    }

    protected byte[] encryptBody(byte[] input) {
        // Uses the cipherKey from setCipherKey; the worker treats the result as the reply and null
        // as failure.
        return EngineUtils.cipherBlock(input, 0, input.length, cipherKey);
    }

    public byte[] request(int opcode) {
        if (!hasToken()) {
            reportError(111);
            return null;
        }

        byte[] payload = buildRequest(opcode);
        byte[] encrypted = encryptForServer(payload);
        final byte[] uploadData = encrypted;

        // Clears the previous result so the poll below cannot return a stale reply.
        responseReady.set(false);
        response = null;
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] raw = encryptBody(uploadData);
                if (raw == null) {
                    reportError(101);
                    responseReady.set(true);
                    return;
                }
                byte[] decrypted = decryptResponse(raw);
                if (decrypted == null) {
                    reportError(102);
                    responseReady.set(true);
                    return;
                }
                // Writes through the singleton, which is this object when request is called on
                // getInstance().
                RasterText.getInstance().response = decrypted;
                responseReady.set(true);
            }
        }).start();

        // Poll every 100 ms until the worker thread signals completion
        int waited = 0;
        // Waits at most about 10 seconds (100 sleeps of 100 ms). If the worker has not finished by
        // then, the method returns null.
        while (!responseReady.get() && waited < 10000) {
            SystemClock.sleep(100);
            waited += 100;
            if (waited >= 12000) {
                response = null;
                break;
            }
        }

        // Resets the flag for the next call; the response field keeps its last value.
        responseReady.set(false);
        return response;
    }
}
