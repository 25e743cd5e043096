package io.renletor.treesitterlanguagepack;

/**
 * A parser could not be created or configured for the requested language.
 */
public class ParserSetupException extends ErrorException {

    /**
     * Fixed serial version, so serialized instances keep matching as long as the fields stay the
     * same.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Creates an exception with the given message.
     *
     * @param message the exception message
     */
    public ParserSetupException(String message) {
        super(message);
    }

    /**
     * Creates an exception with the given message and cause.
     *
     * @param message the exception message
     * @param cause the underlying cause
     */
    public ParserSetupException(String message, Throwable cause) {
        super(message, cause);
    }
}
