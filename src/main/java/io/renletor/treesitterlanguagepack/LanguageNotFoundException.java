/*
 * Error for an unknown requested language. It sits under ErrorException, so a catch of that base
 * type also handles it.
 */
package io.renletor.treesitterlanguagepack;

/**
 * The requested language is not known (code 100).
 */
public class LanguageNotFoundException extends ErrorException {

    private static final long serialVersionUID = 1L;

    public LanguageNotFoundException(String message) {
        super(message);
    }

    public LanguageNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}
