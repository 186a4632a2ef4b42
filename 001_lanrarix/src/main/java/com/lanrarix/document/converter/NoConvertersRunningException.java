/*
 * Thrown by the pool when it is not running, has nothing online, or the wait for a free converter
 * runs out.
 */
package com.lanrarix.document.converter;

/**
 * No converter is online to take a conversion.
 */
public class NoConvertersRunningException extends Exception {

    private static final long serialVersionUID = 1L;

    public NoConvertersRunningException(String message) {
        super(message);
    }
}
