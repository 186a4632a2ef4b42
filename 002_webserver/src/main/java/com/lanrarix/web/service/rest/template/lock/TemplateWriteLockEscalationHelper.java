/*
 * Wraps the registry's escalate and revert for one template. writeLock returns a helper recording
 * the path and the read holds released, and revert takes them back after freeing the write lock.
 * Both calls must run on one thread, because lock ownership and read holds are per thread.
 */
package com.lanrarix.web.service.rest.template.lock;

import com.lanrarix.template.store.TemplateIdentifier;
import com.lanrarix.web.service.util.lock.ResourceLockException;

/**
 * Takes the write lock on a template for a thread that holds read locks on it, and gives the read
 * locks back on revert.
 */
public class TemplateWriteLockEscalationHelper {

    private final String path;
    /**
     * E.g. 2 for a thread that had read-locked twice; revert retakes exactly this many.
     */
    private final int readHolds;

    private TemplateWriteLockEscalationHelper(String path, int readHolds) {
        this.path = path;
        this.readHolds = readHolds;
    }

    public static TemplateWriteLockEscalationHelper writeLock(TemplateIdentifier templateId)
            throws TemplateLockException {
        String path = templateId.getFullPath();
        try {
            return new TemplateWriteLockEscalationHelper(path, TemplateLockRegistry.REGISTRY.escalate(path));
        } catch (ResourceLockException e) {
            throw new TemplateLockException(e.getMessage());
        }
    }

    /**
     * Reverts the given escalation; null (not obtained) does nothing.
     */
    public static void revert(TemplateWriteLockEscalationHelper helper) throws TemplateLockException {
        if (helper != null) {
            helper.revert();
        }
    }

    /**
     * A second call fails while locking is enabled, since the write lock is no longer held.
     */
    public void revert() throws TemplateLockException {
        try {
            TemplateLockRegistry.REGISTRY.revert(path, readHolds);
        } catch (ResourceLockException e) {
            throw new TemplateLockException(e.getMessage());
        }
    }
}
