/*
 * Answers platform questions from system properties; the OS name is read and lower-cased once,
 * when the class loads, so later changes to os.name are not seen.
 */
package com.lanrarix.util;

/**
 * Facts about the operating system and the JVM that the code runs on.
 */
public class PlatformUtilities {

    private static final String OS_NAME = System.getProperty("os.name", "").toLowerCase();

    private PlatformUtilities() {
    }

    public static boolean isWindows() {
        return OS_NAME.startsWith("windows");
    }

    public static boolean isMac() {
        return OS_NAME.startsWith("mac");
    }

    /** True when the JVM itself is 64 bit (not merely the operating system). */
    public static boolean isJVM64Bit() {
        // HotSpot-based JVMs set sun.arch.data.model; when it is absent, an os.arch containing 64,
        // such as amd64, is taken as 64 bit.
        String model = System.getProperty("sun.arch.data.model");
        if (model != null) {
            return model.equals("64");
        }
        return System.getProperty("os.arch", "").contains("64");
    }
}
