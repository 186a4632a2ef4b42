/*
 * Carries an explicit service-failure flag that overrides the base class's constant false. Every
 * constructor that does not take the flag sets it to true. Only a caller that passes false marks a
 * document or format fault, and the pool does not repair a converter for that.
 */
package com.lanrarix.document.converter;

/**
 * A conversion failed in the conversion service. Unless told otherwise it is a failure of the
 * service itself; a bad document or format passes serviceFailure false.
 */
public class ConversionServiceFailureException extends ConversionException {

    private static final long serialVersionUID = 1L;

    private final boolean serviceFailure;

    public ConversionServiceFailureException(String message) {
        this(message, true);
    }

    public ConversionServiceFailureException(Throwable cause) {
        super(cause);
        this.serviceFailure = true;
    }

    public ConversionServiceFailureException(String message, Throwable cause) {
        this(message, cause, true);
    }

    public ConversionServiceFailureException(String message, boolean serviceFailure) {
        super(message);
        this.serviceFailure = serviceFailure;
    }

    public ConversionServiceFailureException(String message, Throwable cause, boolean serviceFailure) {
        super(message, cause);
        this.serviceFailure = serviceFailure;
    }

    @Override
    public boolean isDueToServiceFailure() {
        return serviceFailure;
    }
}
