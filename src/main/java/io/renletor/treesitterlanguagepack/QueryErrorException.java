/*
 * Error for a query that could not be built. It adds no fields and forwards each constructor to
 * ErrorException.
 */
package io.renletor.treesitterlanguagepack;

/**
 * A query could not be built (code 108).
 */
public class QueryErrorException extends ErrorException {

    private static final long serialVersionUID = 1L;

    public QueryErrorException(String message) {
        super(message);
    }

    public QueryErrorException(String message, Throwable cause) {
        super(message, cause);
    }
}
