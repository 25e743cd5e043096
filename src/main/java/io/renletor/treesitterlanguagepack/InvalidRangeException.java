/*
 * Error for a range that falls outside the source. Both constructors only forward to the
 * ErrorException parent.
 */
package io.renletor.treesitterlanguagepack;

/**
 * A range lies outside the source (code 109).
 */
public class InvalidRangeException extends ErrorException {

    private static final long serialVersionUID = 1L;

    public InvalidRangeException(String message) {
        super(message);
    }

    public InvalidRangeException(String message, Throwable cause) {
        super(message, cause);
    }
}
