package com.lanrarix.util.pipeline;

import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;

import java.util.LinkedList;

/**
 * A worker that processes the tasks added to it, in the order added, on its
 * own thread. The thread lives while there are tasks queued.
 * <p/>
 * {@link #addTask(DataTask)} returns at once; the caller waits on the task
 * (see {@link DataTask}) for its completion.
 *
 * @param <T> the kind of task this worker processes
 */
public abstract class DataWorker<T extends DataTask> {

    private static final Logger LOG = LogManager.getLogger(DataWorker.class);

    private final Class<T> taskType;
    private final LinkedList<T> queue = new LinkedList<>();
    private Thread thread;

    protected DataWorker(Class<T> taskType) {
        this.taskType = taskType;
    }

    /**
     * Queue a task for processing.
     *
     * @throws InvalidDataTaskException if the task is null or of a kind this
     * worker does not process
     */
    public void addTask(DataTask task) throws InvalidDataTaskException {
        if (!taskType.isInstance(task)) {
            throw new InvalidDataTaskException(getClass().getName() + " cannot process the task "
                    + (task == null ? "<null>" : task.getClass().getName()));
        }
        synchronized (queue) {
            queue.add(taskType.cast(task));
            if (thread == null) {
                thread = new Thread(this::processQueue, getClass().getSimpleName());
                thread.setDaemon(true);
                thread.start();
            }
        }
    }

    private void processQueue() {
        while (true) {
            T task;
            synchronized (queue) {
                task = queue.poll();
                if (task == null) {
                    thread = null;
                    return;
                }
            }
            try {
                processTask(task);
            } catch (TaskException e) {
                // the cause (if any) stays reachable through the failure throwable
                task.setFailed(e.getMessage(), e);
            } catch (RuntimeException | Error e) {
                LOG.error("Task failed unexpectedly", e);
                task.setFailed(String.valueOf(e.getMessage()), e);
            } finally {
                task.setComplete();
            }
        }
    }

    /**
     * Do the work of the given task, on the calling thread.
     *
     * @throws TaskException if the task cannot be completed
     */
    public abstract void processTask(T task) throws TaskException;
}
