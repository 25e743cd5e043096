package io.renletor.treesitterlanguagepack;

/**
 * The parser cache could not be locked (code 112).
 */
public class CacheLockException extends ErrorException {

    private static final long serialVersionUID = 1L;

    /**
     * Use the cause form when wrapping a lower failure, so its stack trace is kept.
     */
    public CacheLockException(String message) {
        super(message);
    }

    public CacheLockException(String message, Throwable cause) {
        super(message, cause);
    }
}
