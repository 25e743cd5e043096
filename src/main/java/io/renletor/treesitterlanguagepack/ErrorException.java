package io.renletor.treesitterlanguagepack;

/**
 * Base of the native error family with codes 100 to 112; catching it catches each of them.
 */
public class ErrorException extends TreeSitterLanguagePackRsException {

    private static final long serialVersionUID = 1L;

    public ErrorException(String message) {
        // Passes a null cause, so this form carries only the message.
        super(message, null);
    }

    public ErrorException(String message, Throwable cause) {
        super(message, cause);
    }
}
