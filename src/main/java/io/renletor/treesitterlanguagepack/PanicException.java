/*
 * The single-argument constructor passes the fixed code 3 to the superclass, while the
 * cause-taking constructor uses the message-and-cause form with no code.
 */
package io.renletor.treesitterlanguagepack;

/**
 * Internal panic
 */
public class PanicException extends TreeSitterLanguagePackRsException {
    private static final long serialVersionUID = 1L;

    public PanicException(String message) {
        super(3, message);
    }

    public PanicException(String message, Throwable cause) {
        super(message, cause);
    }

}
