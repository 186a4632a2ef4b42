/*
 * Maps each resource name to a ReentrantReadWriteLock made on first use. Every lock, unlock and
 * count call fetches it through the synchronized getLock, which also drops idle entries at most
 * once per cleanup interval. Lock calls wait at most defaultMaxWaitForLockMillis, and escalate
 * with revert let a reading thread hold the write lock for a while.
 */
package com.lanrarix.web.service.util.lock;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Read/write locks by resource name. While the registry is disabled every lock call does nothing.
 * Locks that nobody holds and that were not used for a while are dropped now and then.
 */
public class ResourceLockRegistry {

    private final String resourceType;
    /**
     * Guarded by this object's monitor: only getLock touches it, so a plain HashMap suffices.
     */
    private final Map<String, Entry> locks = new HashMap<>();

    /**
     * Off by default, so nothing is locked until setSystemEnabled(true); volatile so a change is
     * seen by all threads.
     */
    private volatile boolean systemEnabled = false;
    /**
     * Defaults: sweep every 10 minutes, drop entries idle over 10 minutes, wait at most 4 minutes
     * for a lock.
     */
    private volatile long cleanupIntervalMillis = 600000L;
    private volatile long cleanupOlderThanMillis = 600000L;
    private volatile long defaultMaxWaitForLockMillis = 240000L;
    private long lastCleanup = System.currentTimeMillis();

    private static class Entry {
        final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
        long lastUsed;
    }

    public ResourceLockRegistry(String resourceType) {
        this.resourceType = resourceType;
    }

    public boolean isSystemEnabled() {
        return systemEnabled;
    }

    public void setSystemEnabled(boolean enabled) {
        this.systemEnabled = enabled;
    }

    public void setCleanupIntervalMillis(long millis) {
        this.cleanupIntervalMillis = millis;
    }

    public void setCleanupOlderThanMillis(long millis) {
        this.cleanupOlderThanMillis = millis;
    }

    public void setDefaultMaxWaitForLockMillis(long millis) {
        this.defaultMaxWaitForLockMillis = millis;
    }

    /**
     * Drops an entry only when it is idle past cleanupOlderThanMillis and its lock is neither held
     * nor waited on. It then returns the name's lock, creating it if absent, and stamps it as used
     * now.
     */
    private synchronized ReentrantReadWriteLock getLock(String name) {
        long now = System.currentTimeMillis();
        if (now - lastCleanup > cleanupIntervalMillis) {
            lastCleanup = now;
            for (Iterator<Entry> it = locks.values().iterator(); it.hasNext(); ) {
                Entry e = it.next();
                if (now - e.lastUsed > cleanupOlderThanMillis && !e.lock.isWriteLocked()
                        && e.lock.getReadLockCount() == 0 && !e.lock.hasQueuedThreads()) {
                    it.remove();
                }
            }
        }
        Entry e = locks.computeIfAbsent(name, k -> new Entry());
        e.lastUsed = now;
        return e.lock;
    }

    public void readLock(String name) throws ResourceLockException {
        if (systemEnabled && !tryLock(getLock(name).readLock(), name)) {
            throw new ResourceLockException("Timed out waiting for read lock on " + resourceType + " [" + name + "]");
        }
    }

    public void writeLock(String name) throws ResourceLockException {
        if (systemEnabled && !tryLock(getLock(name).writeLock(), name)) {
            throw new ResourceLockException("Timed out waiting for write lock on " + resourceType + " [" + name + "]");
        }
    }

    public void readUnLock(String name) throws ResourceLockException {
        if (systemEnabled) {
            try {
                // ReentrantReadWriteLock throws IllegalMonitorStateException when the calling
                // thread holds no read lock; it becomes a checked exception here.
                getLock(name).readLock().unlock();
            } catch (IllegalMonitorStateException e) {
                throw new ResourceLockException("Read lock not held on " + resourceType + " [" + name + "]");
            }
        }
    }

    public void writeUnLock(String name) throws ResourceLockException {
        if (systemEnabled) {
            try {
                getLock(name).writeLock().unlock();
            } catch (IllegalMonitorStateException e) {
                throw new ResourceLockException("Write lock not held on " + resourceType + " [" + name + "]");
            }
        }
    }

    /**
     * The number of read holds the current thread has on the resource (0 when disabled).
     */
    public int getReadHoldCount(String name) {
        return systemEnabled ? getLock(name).getReadHoldCount() : 0;
    }

    private boolean tryLock(java.util.concurrent.locks.Lock lock, String name) throws ResourceLockException {
        try {
            // False on timeout. On interrupt the thread's interrupt flag is set again before the
            // failure is thrown, so callers can still see it.
            return lock.tryLock(defaultMaxWaitForLockMillis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ResourceLockException("Interrupted waiting for lock on " + resourceType + " [" + name + "]");
        }
    }

    /**
     * Takes the write lock for a thread that may hold read locks on the resource: its read holds
     * are released first (a read lock cannot be upgraded) and taken again by {@link #revert}.
     * Returns the number of read holds released.
     */
    public int escalate(String name) throws ResourceLockException {
        // E.g. 2 holds: both are released, the write lock is taken and 2 is returned; with 0 holds
        // this is just writeLock. Other threads can lock the resource between the release and the
        // write lock, and other readers hold off the writer until the timeout.
        int holds = getReadHoldCount(name);
        for (int i = 0; i < holds; i++) {
            readUnLock(name);
        }
        try {
            writeLock(name);
        } catch (ResourceLockException e) {
            // The released holds are taken back before rethrowing, so a timed-out caller keeps its
            // reads.
            restoreReadHolds(name, holds);
            throw e;
        }
        return holds;
    }

    /**
     * Releases the write lock taken by {@link #escalate} and takes the read holds back.
     */
    public void revert(String name, int readHolds) throws ResourceLockException {
        writeUnLock(name);
        restoreReadHolds(name, readHolds);
    }

    private void restoreReadHolds(String name, int holds) throws ResourceLockException {
        for (int i = 0; i < holds; i++) {
            // Each retake can time out too, leaving fewer holds than asked when it throws.
            readLock(name);
        }
    }
}
