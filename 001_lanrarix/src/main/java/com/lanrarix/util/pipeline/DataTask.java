/*
 * Contract for a task whose outcome a worker fills in. Failure details are recorded through
 * setFailed before setComplete ends the task, and hasFailed, getFailureMessage and
 * getFailureThrowable report them.
 */
package com.lanrarix.util.pipeline;

/**
 * A unit of work handed to a {@link DataWorker}.
 * <p/>
 * The task is its own monitor: whoever waits for it synchronises on the task
 * and waits until {@link #isComplete()}; the worker marks it complete (failed
 * or not) with {@link #setComplete()}, which notifies all waiters.
 */
public interface DataTask {

    boolean isComplete();

    boolean hasFailed();

    String getFailureMessage();

    Throwable getFailureThrowable();

    /**
     * Record that the task failed, with the reason.
     */
    void setFailed(String message, Throwable reason);

    /**
     * Mark the task complete and wake everyone waiting on it.
     */
    void setComplete();
}
