/*
 * A checked exception built from a message, a cause, or both; the cause-only form takes its
 * message from the cause's toString.
 */
package com.lanrarix.util.pipeline;

/**
 * A task could not be completed by its worker.
 */
public class TaskException extends Exception {

    public TaskException(String message) {
        super(message);
    }

    public TaskException(Throwable cause) {
        super(cause);
    }

    public TaskException(String message, Throwable cause) {
        super(message, cause);
    }
}
