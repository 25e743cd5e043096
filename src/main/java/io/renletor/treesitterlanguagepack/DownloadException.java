/*
 * Error for a parser that could not be downloaded. Both constructors just forward to
 * ErrorException and add no state.
 */
package io.renletor.treesitterlanguagepack;

/**
 * A parser could not be downloaded (code 110).
 */
public class DownloadException extends ErrorException {

    private static final long serialVersionUID = 1L;

    public DownloadException(String message) {
        super(message);
    }

    public DownloadException(String message, Throwable cause) {
        super(message, cause);
    }
}
