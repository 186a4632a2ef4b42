package com.lanrarix.util.pipeline;

/**
 * A worker that processes the tasks added to it and marks each one complete
 * (see {@link DataTask}) when done, failed or not.
 */
public interface DataWorker {

    /**
     * Hand a task to the worker.
     *
     * @throws InvalidDataTaskException if the task is of a kind this worker
     * does not process
     */
    void addTask(DataTask task) throws InvalidDataTaskException;
}
