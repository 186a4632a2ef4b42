/*
 * A checked exception carrying only a message, declared by DataWorker.addTask for a task it
 * refuses.
 */
package com.lanrarix.util.pipeline;

/**
 * A task was handed to a worker that does not process that kind of task.
 */
public class InvalidDataTaskException extends Exception {

    public InvalidDataTaskException(String message) {
        super(message);
    }
}
