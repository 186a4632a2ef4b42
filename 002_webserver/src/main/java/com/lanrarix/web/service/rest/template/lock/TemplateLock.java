/*
 * Static front for the shared template lock registry. Each call keys the lock by the template's
 * full path, so two identifiers with the same full path share one lock. A ResourceLockException
 * from the registry becomes a TemplateLockException with the same message. Every readLock or
 * writeLock must be paired with the matching unlock on the same thread, because the underlying
 * reentrant locks count holds per thread.
 */
package com.lanrarix.web.service.rest.template.lock;

import com.lanrarix.template.store.TemplateIdentifier;
import com.lanrarix.web.service.util.lock.ResourceLockException;

/**
 * Read and write locks on templates by full path, so a template is not replaced while it is used.
 */
public class TemplateLock {

    private TemplateLock() {
    }

    public static void readLock(TemplateIdentifier templateId) throws TemplateLockException {
        try {
            TemplateLockRegistry.REGISTRY.readLock(templateId.getFullPath());
        } catch (ResourceLockException e) {
            throw new TemplateLockException(e.getMessage());
        }
    }

    public static void readUnLock(TemplateIdentifier templateId) throws TemplateLockException {
        try {
            TemplateLockRegistry.REGISTRY.readUnLock(templateId.getFullPath());
        } catch (ResourceLockException e) {
            throw new TemplateLockException(e.getMessage());
        }
    }

    public static void writeLock(TemplateIdentifier templateId) throws TemplateLockException {
        try {
            TemplateLockRegistry.REGISTRY.writeLock(templateId.getFullPath());
        } catch (ResourceLockException e) {
            throw new TemplateLockException(e.getMessage());
        }
    }

    public static void writeUnLock(TemplateIdentifier templateId) throws TemplateLockException {
        try {
            TemplateLockRegistry.REGISTRY.writeUnLock(templateId.getFullPath());
        } catch (ResourceLockException e) {
            throw new TemplateLockException(e.getMessage());
        }
    }

    /**
     * Counts only the calling thread's read holds on that path, and is 0 while the registry is
     * disabled.
     */
    public static int getReadHoldCount(TemplateIdentifier templateId) {
        return TemplateLockRegistry.REGISTRY.getReadHoldCount(templateId.getFullPath());
    }
}
