/*
 * Base failure for registry locking: timeouts, interrupts and unlocks of locks not held.
 */
package com.lanrarix.web.service.util.lock;

/**
 * A lock on a shared resource (template, image) could not be taken or released.
 */
public class ResourceLockException extends Exception {

    public ResourceLockException(String message) {
        super(message);
    }
}
