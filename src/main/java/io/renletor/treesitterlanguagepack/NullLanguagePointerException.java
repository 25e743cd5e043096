/*
 * A subclass of ErrorException with no added state; both constructors pass the message and the
 * optional cause straight to the superclass.
 */
package io.renletor.treesitterlanguagepack;

/**
 * null language pointer
 */
public class NullLanguagePointerException extends ErrorException {
    private static final long serialVersionUID = 1L;

    public NullLanguagePointerException(String message) {
        super(message);
    }

    public NullLanguagePointerException(String message, Throwable cause) {
        super(message, cause);
    }

}
