/*
 * Matches a trimmed term against the list calls a field may use, case-sensitively.
 */
package com.lanrarix.util;

/**
 * Recognises the calls a field can make on a list: size, isEmpty and indexOf.
 */
public class DataProviderUtilities {

    private DataProviderUtilities() {
    }

    /** "size" or "size()". */
    public static boolean isCallForSize(String term) {
        return is(term, "size");
    }

    /** "isEmpty" or "isEmpty()". */
    public static boolean isCallForIsEmpty(String term) {
        return is(term, "isEmpty");
    }

    /** "indexOf(...)". */
    public static boolean isCallForIndexOf(String term) {
        // Only the start and the end are checked, so "indexOf()" and "indexOf(a) + indexOf(b)"
        // both match.
        return term != null && term.trim().startsWith("indexOf(") && term.trim().endsWith(")");
    }

    private static boolean is(String term, String name) {
        if (term == null) {
            return false;
        }
        String t = term.trim();
        // The match is exact after trimming, so "size ()" and "Size" don't match.
        return t.equals(name) || t.equals(name + "()");
    }
}
