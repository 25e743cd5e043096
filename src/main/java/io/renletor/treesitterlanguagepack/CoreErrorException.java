/*
 * Native core error placed directly under TreeSitterLanguagePackRsException, so a catch of
 * ErrorException does not catch it.
 */
package io.renletor.treesitterlanguagepack;

/**
 * An error from the native core (code 2).
 */
public class CoreErrorException extends TreeSitterLanguagePackRsException {

    private static final long serialVersionUID = 1L;

    public CoreErrorException(String message) {
        // Only this constructor passes code 2 to the parent.
        super(2, message);
    }

    public CoreErrorException(String message, Throwable cause) {
        super(message, cause);
    }
}
