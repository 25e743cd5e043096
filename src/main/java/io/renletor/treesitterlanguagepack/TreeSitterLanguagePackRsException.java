package io.renletor.treesitterlanguagepack;

/**
 * Base of every error this binding throws. The code is the native error code, or 0 when the
 * failure did not come from the native side.
 */
public class TreeSitterLanguagePackRsException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Only the code constructor and withNativeCode set this; the message-and-cause constructor
     * leaves it at 0.
     */
    private int code;

    public TreeSitterLanguagePackRsException(String message, Throwable cause) {
        super(message, cause);
    }

    public TreeSitterLanguagePackRsException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int code() {
        return code;
    }

    /**
     * Sets the native code on the given exception and returns it, so a subclass built from a
     * message alone still reports the code it was mapped from.
     */
    static TreeSitterLanguagePackRsException withNativeCode(TreeSitterLanguagePackRsException e, int code) {
        e.code = code;
        return e;
    }
}
