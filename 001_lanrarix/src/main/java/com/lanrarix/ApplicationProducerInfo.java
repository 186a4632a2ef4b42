/*
 * Builds the generator text for documents from the property "lanrarix.producer.name" (default
 * Lanrarix) and an optional engine version, and reads a second property that says whether that
 * text is applied.
 */
package com.lanrarix;

import com.lanrarix.util.DMProperties;
import com.lanrarix.util.EngineVersion;

/**
 * The "generator" text written into every document the office produces, e.g.
 * "Lanrarix/7.4.7.2": "lanrarix.producer.name", then the engine version when known.
 */
public class ApplicationProducerInfo {

    private ApplicationProducerInfo() {
    }

    /**
     * @return true when the office's own generator text is to be replaced
     */
    public static boolean isSetProducerEnabled() {
        // An unset property counts as true.
        return DMProperties.getBoolean("lanrarix.producer.enabled", true);
    }

    /**
     * @param engineVersion the engine's version, may be null
     */
    public static String getProducerString(EngineVersion engineVersion) {
        String name = DMProperties.getString("lanrarix.producer.name", "Lanrarix");
        // A null version gives the bare name with no slash.
        return engineVersion == null ? name : name + "/" + engineVersion.getVersion();
    }
}
