/*
 * A subclass of ErrorException that adds no state; both constructors forward the message and the
 * optional cause.
 */
package io.renletor.treesitterlanguagepack;

public class LockPoisonedException extends ErrorException {
    private static final long serialVersionUID = 1L;

    public LockPoisonedException(String message) {
        super(message);
    }

    public LockPoisonedException(String message, Throwable cause) {
        super(message, cause);
    }

}
