/*
 * Walks a throwable's cause chain down to its last link.
 */
package com.lanrarix.util;

/**
 * Helpers for exceptions.
 */
public class ExceptionUtils {

    private ExceptionUtils() {
    }

    /**
     * @return the last cause in the chain, or the throwable itself when it has no cause
     */
    public static Throwable getRootCause(Throwable throwable) {
        Throwable root = throwable;
        // The self-cause check stops at a throwable that names itself as its cause, and a null
        // argument returns null.
        while (root != null && root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        return root;
    }
}
