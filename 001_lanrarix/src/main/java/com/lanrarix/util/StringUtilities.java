package com.lanrarix.util;

/**
 * String helpers used across the engine.
 */
public class StringUtilities {

    private StringUtilities() {
    }

    /** True when the string is null or holds only white space. */
    public static boolean isEmpty(String s) {
        return s == null || s.trim().length() == 0;
    }

    public static boolean hasValue(String s) {
        return !isEmpty(s);
    }
}
