/*
 * Error for a parse that exceeded its timeout. Both constructors forward unchanged to
 * ErrorException.
 */
package io.renletor.treesitterlanguagepack;

/**
 * Parsing ran past its timeout (code 107).
 */
public class ParseTimeoutException extends ErrorException {

    private static final long serialVersionUID = 1L;

    public ParseTimeoutException(String message) {
        super(message);
    }

    public ParseTimeoutException(String message, Throwable cause) {
        super(message, cause);
    }
}
