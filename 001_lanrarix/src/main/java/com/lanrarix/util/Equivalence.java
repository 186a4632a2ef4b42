/*
 * Compares two objects with equals, treating two nulls as equal and a single null as unequal; the
 * class cannot be instantiated.
 */
package com.lanrarix.util;

/**
 * Null-safe comparisons.
 */
public class Equivalence {

    private Equivalence() {
    }

    /**
     * @return true when both are null or a equals b
     */
    public static boolean equivalentObjects(Object a, Object b) {
        return (a == null) ? (b == null) : a.equals(b);
    }
}
