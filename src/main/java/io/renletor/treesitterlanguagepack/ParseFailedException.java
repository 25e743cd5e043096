package io.renletor.treesitterlanguagepack;

/**
 * Parsing produced no tree, for example with no language set or a source over the size limit
 * (code 106).
 */
public class ParseFailedException extends ErrorException {

    private static final long serialVersionUID = 1L;

    /**
     * This extends ErrorException, so one catch for codes 100 to 112 includes it.
     */
    public ParseFailedException(String message) {
        super(message);
    }

    public ParseFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
