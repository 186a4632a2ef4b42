/*
 * Keeps an engine's vendor, its raw version text and a major.minor number as a float, and answers
 * minimum-version checks by comparing that float; instances are immutable and serializable.
 */
package com.lanrarix.util;

import java.io.Serializable;

/**
 * The version of the office engine the converters run, e.g. "7.4.7.2", with its major.minor number.
 */
public class EngineVersion implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String vendor;

    private final String version;

    private final float versionNumber;

    public EngineVersion(String vendor, String version, float versionNumber) {
        this.vendor = vendor;
        this.version = version;
        this.versionNumber = versionNumber;
    }

    /**
     * @return the engine's vendor, or null when unknown
     */
    public String getVendor() {
        return vendor;
    }

    public String getVersion() {
        return version;
    }

    /**
     * @param vendor the vendor the engine must be, or null for any
     * @param version the lowest major.minor version, e.g. 6.1f
     * @return true when the engine is of that vendor and at least that version
     */
    public boolean isVersionAtLeast(String vendor, float version) {
        // The vendor check ignores case, and a required vendor never matches an engine whose
        // vendor is null, because equalsIgnoreCase(null) is false.
        if (vendor != null && !vendor.equalsIgnoreCase(this.vendor)) {
            return false;
        }
        // For example, an engine numbered 7.4 passes isVersionAtLeast(null, 6.1f) and fails
        // isVersionAtLeast(null, 7.5f).
        return versionNumber >= version;
    }

    @Override
    public String toString() {
        // With no vendor, only the raw version text is shown.
        return vendor == null ? version : vendor + " " + version;
    }
}
