/*
 * Loads the web server's version and abbreviated commit id once, from a version.txt properties
 * resource in this class's package. It serves them through a single instance created eagerly when
 * the class loads.
 */
package com.lanrarix.webserver.server;

import com.lanrarix.Version;
import com.lanrarix.util.FileUtilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *
 * Encapsulates the info in version.txt
 */
public class VersionWebServerDownload {

    private final static Logger log = Logger.getLogger(VersionWebServerDownload.class.getName());

    private static VersionWebServerDownload INSTANCE = new VersionWebServerDownload();

    private String version;
    private String revision;

    private VersionWebServerDownload() {
        InputStream in = null;
        BufferedReader r = null;
        try {
            in = getClass().getResourceAsStream("version.txt");
            final Properties p = new Properties();
            p.load(in);
            // A missing resource makes load throw NullPointerException, and a missing key makes
            // trim throw it. Both are logged, leaving version, revision or both null.
            version = p.getProperty("version").trim();
            revision = p.getProperty("git.commit.id.abbrev").trim();
        } catch (IOException | NullPointerException e) {
            log.log(Level.SEVERE, "Unable to load version information", e);
        } finally {
            FileUtilities.close(r);
            FileUtilities.close(in);
        }
    }

    public String getVersion() {
        return version;
    }

    public String getBuild() {
        return revision;
    }

    public String getFullVersionString() {
        // If loading failed, string concatenation turns the nulls into "null_null".
        return getVersion() + "_" + getBuild();
    }

    /**
     * Comes from the Version class, not from version.txt.
     */
    public static String getEngineVersion() {
        return Version.getVersion();
    }

    public static VersionWebServerDownload getInstance() {
        return INSTANCE;
    }
}
