/*
 * Turns an office version string into an EngineVersion by finding its first number group with a
 * regular expression; the vendor is always left null.
 */
package com.lanrarix.util;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the engine version from the version string the office reports, e.g. "7.4.7.2".
 */
public class EngineVersionExtractor {

    private static final Pattern VERSION = Pattern.compile("(\\d+)(?:\\.(\\d+))?");

    /**
     * @param officeVersion the office's version string, may be null
     * @return the engine version
     * @throws IOException when the string holds no version number
     */
    public EngineVersion getEngineVersionInfo(String officeVersion) throws IOException {
        Matcher m = officeVersion == null ? null : VERSION.matcher(officeVersion);
        if (m == null || !m.find()) {
            throw new IOException("No engine version in \"" + officeVersion + "\"");
        }
        String minor = m.group(2) == null ? "0" : m.group(2);
        return new EngineVersion(null, officeVersion.trim(), Float.parseFloat(m.group(1) + "." + minor));
    }
}
