package alrorio.tools;

/**
 * Thrown by TextCodec.decode when the text is not valid encoded data.
 */
public class CodecException extends Exception {

    public CodecException(String message, Throwable cause) {
        super(message, cause);
    }
}
