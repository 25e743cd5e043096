/*
 * Error for a refused configuration value. Because it extends ErrorException, a catch of
 * ErrorException also catches it.
 */
package io.renletor.treesitterlanguagepack;

/**
 * A configuration value was refused (code 105).
 */
public class ConfigException extends ErrorException {

    private static final long serialVersionUID = 1L;

    public ConfigException(String message) {
        super(message);
    }

    public ConfigException(String message, Throwable cause) {
        super(message, cause);
    }
}
