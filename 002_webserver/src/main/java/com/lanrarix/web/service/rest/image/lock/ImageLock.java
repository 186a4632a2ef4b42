/*
 * Takes and releases read locks on image paths through the shared image lock registry. The caller
 * must match each readLock with a readUnLock on the same path, and getReadHoldCount reports the
 * registry's count for a path.
 */
package com.lanrarix.web.service.rest.image.lock;

import com.lanrarix.web.service.util.lock.ResourceLockException;

/**
 * Read locks on images by path, so an image is not replaced while it is read.
 */
public class ImageLock {

    private ImageLock() {
    }

    public static void readLock(String path) throws ResourceLockException {
        ImageLockRegistry.REGISTRY.readLock(path);
    }

    public static void readUnLock(String path) throws ResourceLockException {
        ImageLockRegistry.REGISTRY.readUnLock(path);
    }

    public static int getReadHoldCount(String path) {
        return ImageLockRegistry.REGISTRY.getReadHoldCount(path);
    }
}
