package io.renletor.treesitterlanguagepack;

/**
 * A value could not be converted across the native boundary, such as JSON the native side could
 * not read (code 1).
 */
public class ConversionErrorException extends TreeSitterLanguagePackRsException {

    private static final long serialVersionUID = 1L;

    /**
     * Passes code 1 to the base. The cause form below goes through the base's message-and-cause
     * constructor.
     */
    public ConversionErrorException(String message) {
        super(1, message);
    }

    public ConversionErrorException(String message, Throwable cause) {
        super(message, cause);
    }
}
