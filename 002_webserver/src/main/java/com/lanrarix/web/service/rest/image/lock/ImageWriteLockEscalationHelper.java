/*
 * Wraps an escalation on one image path: writeLock asks the image registry to escalate and keeps
 * the count it returns, and revert hands the same path and count back to the registry.
 */
package com.lanrarix.web.service.rest.image.lock;

import com.lanrarix.web.service.util.lock.ResourceLockException;

/**
 * Takes the write lock on an image for a thread that holds read locks on it, and gives the read
 * locks back on revert.
 */
public class ImageWriteLockEscalationHelper {

    private final String path;
    /**
     * The value escalate returned; revert needs it to give the thread its read locks on the path
     * back.
     */
    private final int readHolds;

    private ImageWriteLockEscalationHelper(String path, int readHolds) {
        this.path = path;
        this.readHolds = readHolds;
    }

    public static ImageWriteLockEscalationHelper writeLock(String path) throws ResourceLockException {
        return new ImageWriteLockEscalationHelper(path, ImageLockRegistry.REGISTRY.escalate(path));
    }

    /**
     * Reverts the given escalation; null (not obtained) does nothing.
     */
    public static void revert(ImageWriteLockEscalationHelper helper) throws ResourceLockException {
        // Null is accepted, so a caller can declare the helper as null, escalate inside try and
        // revert in finally even when writeLock threw.
        if (helper != null) {
            ImageLockRegistry.REGISTRY.revert(helper.path, helper.readHolds);
        }
    }
}
