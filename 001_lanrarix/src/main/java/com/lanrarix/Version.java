/*
 * Reads the version property once, at class load, from version.properties beside this class;
 * getVersion returns null when the resource or key is missing or unreadable.
 */
package com.lanrarix;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The engine's version, from the version.properties resource that the build writes.
 */
public class Version {

    private static final String VERSION = load();

    private Version() {
    }

    public static String getVersion() {
        return VERSION;
    }

    private static String load() {
        Properties p = new Properties();
        // A relative resource name resolves against this class's package.
        try (InputStream in = Version.class.getResourceAsStream("version.properties")) {
            if (in != null) {
                p.load(in);
            }
        } catch (IOException e) {
            // no version known
        }
        return p.getProperty("version");
    }
}
