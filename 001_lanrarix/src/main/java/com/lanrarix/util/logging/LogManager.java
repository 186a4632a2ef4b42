/*
 * Creates a new Logger on each call, named after the class's fully qualified name.
 */
package com.lanrarix.util.logging;

/**
 * Hands out the engine's loggers.
 */
public class LogManager {

    private LogManager() {
    }

    public static Logger getLogger(Class<?> clazz) {
        return new Logger(clazz.getName());
    }
}
