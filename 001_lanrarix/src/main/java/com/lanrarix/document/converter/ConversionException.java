/*
 * The base of conversion failures. This class always answers false to isDueToServiceFailure, so
 * only a subclass that overrides the method can make the pool repair a converter after a failed
 * conversion.
 */
package com.lanrarix.document.converter;

/**
 * A document could not be converted. A failure of the conversion service itself (rather than of
 * the document or format) is flagged by {@link #isDueToServiceFailure()}, which lets a render be
 * retried.
 */
public class ConversionException extends Exception {

    private static final long serialVersionUID = 1L;

    public ConversionException(String message) {
        super(message);
    }

    public ConversionException(Throwable cause) {
        super(cause);
    }

    public ConversionException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * @return true when the conversion service (not the document) failed
     */
    public boolean isDueToServiceFailure() {
        return false;
    }
}
