/*
 * An unchecked exception for a failed start-up, so callers need not declare it; the two-argument
 * constructor keeps the underlying cause for the stack trace.
 */
package com.lanrarix.util;

/**
 * The engine could not be started (see com.lanrarix.SystemManager#initialise()).
 */
public class StartupException extends RuntimeException {

    public StartupException(String message) {
        super(message);
    }

    public StartupException(String message, Throwable cause) {
        super(message, cause);
    }
}
