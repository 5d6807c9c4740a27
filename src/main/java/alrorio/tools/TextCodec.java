package alrorio.tools;

import java.util.Base64;

/**
 * Turns bytes into text and back, as standard Base64 (A-Z, a-z, 0-9, '+', '/', '=' padding).
 */
public class TextCodec {

    public static String encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    public static byte[] decode(String text) throws CodecException {
        try {
            return Base64.getDecoder().decode(text);
        } catch (IllegalArgumentException e) {
            throw new CodecException("not Base64 text", e);
        }
    }
}
