/*
 * Subclass of ErrorException whose two constructors pass a message, and optionally a cause,
 * straight to the superclass.
 */
package io.renletor.treesitterlanguagepack;

public class DynamicLoadException extends ErrorException {

    private static final long serialVersionUID = 1L;

    public DynamicLoadException(String message) {
        super(message);
    }

    public DynamicLoadException(String message, Throwable cause) {
        super(message, cause);
    }
}
