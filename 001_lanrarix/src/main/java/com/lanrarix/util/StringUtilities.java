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

    /**
     * Joins a directory and a file (or relative path) with one separator, whatever separators
     * either side already has; an empty file gives the directory.
     */
    public static String appendDirectoryAndFile(String dir, String file) {
        String d = dir;
        while (d.length() > 1 && (d.endsWith("/") || d.endsWith("\\"))) {
            d = d.substring(0, d.length() - 1);
        }
        String f = file == null ? "" : file;
        while (f.startsWith("/") || f.startsWith("\\")) {
            f = f.substring(1);
        }
        return f.length() == 0 ? d : d + java.io.File.separator + f;
    }

    /** True when both are empty (null or blank) or both hold the same text. */
    public static boolean equivalent(String a, String b) {
        if (isEmpty(a) || isEmpty(b)) {
            return isEmpty(a) && isEmpty(b);
        }
        return a.equals(b);
    }

    /** Splits at each occurrence of the separator, taken literally (not as a regular expression). */
    public static String[] splitNoRegex(String s, String separator) {
        java.util.List<String> parts = new java.util.ArrayList<>();
        int from = 0;
        for (int i; (i = s.indexOf(separator, from)) >= 0; from = i + separator.length()) {
            parts.add(s.substring(from, i));
        }
        parts.add(s.substring(from));
        return parts.toArray(new String[0]);
    }
}
