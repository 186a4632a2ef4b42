/*
 * Checked failure for starting sub-systems; carries only a message, no cause.
 */
package com.lanrarix.webserver.server;

/**
 * The server's sub-systems could not be started with the stored settings.
 */
public class StartupException extends Exception {

    public StartupException(String message) {
        super(message);
    }
}
