package com.lanrarix.util.pipeline;

/**
 * A unit of work handed to a {@link DataWorker}.
 * <p/>
 * The task is its own monitor: whoever waits for it synchronises on the task
 * and waits until {@link #isComplete()}; the worker notifies all waiters once
 * the task is finished, failed or not.
 */
public abstract class DataTask {

    private boolean complete;
    private boolean failed;
    private String failureMessage;
    private Throwable failureThrowable;

    public synchronized boolean isComplete() {
        return complete;
    }

    public synchronized boolean hasFailed() {
        return failed;
    }

    public synchronized String getFailureMessage() {
        return failureMessage;
    }

    public synchronized Throwable getFailureThrowable() {
        return failureThrowable;
    }

    /**
     * Record that the task failed, with the reason.
     */
    public synchronized void setFailed(String message, Throwable reason) {
        failed = true;
        failureMessage = message;
        failureThrowable = reason;
    }

    /**
     * Mark the task complete and wake everyone waiting on it.
     */
    public synchronized void setComplete() {
        complete = true;
        notifyAll();
    }
}
