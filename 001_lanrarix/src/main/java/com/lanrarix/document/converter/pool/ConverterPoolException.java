/*
 * Checked exception holding only a message, with no cause; callers must catch or declare it.
 */
package com.lanrarix.document.converter.pool;

/**
 * The converter pool cannot answer: it is not started, or the converter group is unknown.
 */
public class ConverterPoolException extends Exception {

    private static final long serialVersionUID = 1L;

    public ConverterPoolException(String message) {
        super(message);
    }
}
