/*
 * Two null-tolerant string checks; ConfigBean.validate uses isEmpty, and neither method throws on
 * null input.
 */
package com.lanrarix.webserver.shared;

/**
 * String helpers shared by the server and the console (plain Java, so it also runs in the browser).
 */
public class StringUtilities {

    private StringUtilities() {
    }

    /** True when the string is null or holds only white space. */
    public static boolean isEmpty(String s) {
        // Null short-circuits before trim, and trim drops leading and trailing characters up to
        // space, so "  \t" counts as empty.
        return s == null || s.trim().length() == 0;
    }

    /** True when both are equal, counting null and "" as the same. */
    public static boolean equivalent(String a, String b) {
        // Each null maps to "" before equals, so equivalent(null, "") is true, but
        // equivalent(null, " ") is false because nothing is trimmed here.
        return (a == null ? "" : a).equals(b == null ? "" : b);
    }
}
