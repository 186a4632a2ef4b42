/*
 * Holds the one registry named "template" that TemplateLock and the escalation helper share, and
 * passes settings through to it.
 */
package com.lanrarix.web.service.rest.template.lock;

import com.lanrarix.web.service.util.lock.ResourceLockRegistry;

/**
 * Settings of the template locks.
 */
public class TemplateLockRegistry {

    /**
     * Package-private for this package's lock classes. "template" appears in its error messages,
     * and settings changed here apply from the next lock call.
     */
    static final ResourceLockRegistry REGISTRY = new ResourceLockRegistry("template");

    private TemplateLockRegistry() {
    }

    public static boolean isSystemEnabled() {
        return REGISTRY.isSystemEnabled();
    }

    public static void setSystemEnabled(boolean enabled) {
        REGISTRY.setSystemEnabled(enabled);
    }

    public static void setCleanupIntervalMillis(long millis) {
        REGISTRY.setCleanupIntervalMillis(millis);
    }

    public static void setCleanupOlderThanMillis(long millis) {
        REGISTRY.setCleanupOlderThanMillis(millis);
    }

    public static void setDefaultMaxWaitForLockMillis(long millis) {
        REGISTRY.setDefaultMaxWaitForLockMillis(millis);
    }
}
