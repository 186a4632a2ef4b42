/*
 * Lock failures for templates, carrying the registry's message; a catch of ResourceLockException
 * also catches it.
 */
package com.lanrarix.web.service.rest.template.lock;

import com.lanrarix.web.service.util.lock.ResourceLockException;

/**
 * A template lock could not be taken or released.
 */
public class TemplateLockException extends ResourceLockException {

    public TemplateLockException(String message) {
        super(message);
    }
}
