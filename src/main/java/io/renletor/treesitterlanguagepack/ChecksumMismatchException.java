package io.renletor.treesitterlanguagepack;

/**
 * A downloaded parser did not match its checksum (code 111).
 */
public class ChecksumMismatchException extends ErrorException {

    private static final long serialVersionUID = 1L;

    /**
     * This is a subclass of ErrorException, so a handler for that base catches it too.
     */
    public ChecksumMismatchException(String message) {
        super(message);
    }

    public ChecksumMismatchException(String message, Throwable cause) {
        super(message, cause);
    }
}
