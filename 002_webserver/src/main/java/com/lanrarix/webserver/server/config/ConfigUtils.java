/*
 * True when a non-null path, once trimmed, starts with two backslashes or two forward slashes.
 */
package com.lanrarix.webserver.server.config;

public class ConfigUtils {
    public static boolean looksLikeUNCPath(String path) {
        return path != null &&
                (path.trim().startsWith("\\\\") || path.trim().startsWith("//"));
    }
}
