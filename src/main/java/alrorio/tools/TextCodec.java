package alrorio.tools;

import android.util.Base64;

/**
 * Turns bytes into text and back, as standard Base64 (A-Z, a-z, 0-9, '+', '/', '=' padding).
 */
public class TextCodec {

    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static byte[] decode(String text) throws CodecException {
        try {
            return Base64.decode(text, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new CodecException("not Base64 text", e);
        }
    }
}
