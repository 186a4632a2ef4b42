/*
 * Maps trace, debug, info, warn, error and fatal onto the java.util.logging levels FINEST, FINE,
 * INFO, WARNING and SEVERE, with error and fatal both at SEVERE. Every logging call passes through
 * log, which tests the level before building the message text.
 */
package com.lanrarix.util.logging;

import java.util.logging.Level;

/**
 * The engine's logger: a thin wrapper over java.util.logging that names the
 * class it was made for as the source of each record.
 */
public class Logger {

    private final java.util.logging.Logger delegate;
    private final String sourceClass;

    Logger(String name) {
        this.delegate = java.util.logging.Logger.getLogger(name);
        // The logger name also serves as the source class given to logp, so records show that
        // class without the logging framework inferring the caller.
        this.sourceClass = name;
    }

    private void log(Level level, Object message, Throwable t) {
        // Testing first skips String.valueOf for records that would be dropped; a null message
        // becomes the text "null".
        if (delegate.isLoggable(level)) {
            // The source method is passed as null, and the throwable may be null.
            delegate.logp(level, sourceClass, null, String.valueOf(message), t);
        }
    }

    public boolean isTraceEnabled() {
        return delegate.isLoggable(Level.FINEST);
    }

    public boolean isDebugEnabled() {
        return delegate.isLoggable(Level.FINE);
    }

    public boolean isInfoEnabled() {
        return delegate.isLoggable(Level.INFO);
    }

    public void trace(Object message) {
        log(Level.FINEST, message, null);
    }

    public void debug(Object message) {
        log(Level.FINE, message, null);
    }

    public void debug(Object message, Throwable t) {
        log(Level.FINE, message, t);
    }

    public void info(Object message) {
        log(Level.INFO, message, null);
    }

    public void warn(Object message) {
        log(Level.WARNING, message, null);
    }

    public void warn(Object message, Throwable t) {
        log(Level.WARNING, message, t);
    }

    public void error(Object message) {
        log(Level.SEVERE, message, null);
    }

    public void error(Object message, Throwable t) {
        log(Level.SEVERE, message, t);
    }

    public void fatal(Object message, Throwable t) {
        log(Level.SEVERE, message, t);
    }
}
