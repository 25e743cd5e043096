/*
 * The single-argument constructor passes the fixed code 5 to the superclass, while the
 * cause-taking constructor uses the message-and-cause form with no code.
 */
package io.renletor.treesitterlanguagepack;

/**
 * Operation cancelled
 */
public class OperationCancelledException extends TreeSitterLanguagePackRsException {
    private static final long serialVersionUID = 1L;

    public OperationCancelledException(String message) {
        super(5, message);
    }

    public OperationCancelledException(String message, Throwable cause) {
        super(message, cause);
    }

}
