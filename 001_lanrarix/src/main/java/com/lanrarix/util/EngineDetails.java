/*
 * Holds, as an immutable serializable pair, the engine version a converter reports and whether
 * that engine is remote; the version may be null when it could not be read.
 */
package com.lanrarix.util;

import java.io.Serializable;

/**
 * What a converter tells of its engine: the engine's version and whether the engine is remote.
 */
public class EngineDetails implements Serializable {

    private static final long serialVersionUID = 1L;

    private final EngineVersion engineVersion;

    private final boolean remote;

    public EngineDetails(EngineVersion engineVersion, boolean remote) {
        this.engineVersion = engineVersion;
        this.remote = remote;
    }

    /**
     * @return the engine's version, or null when it could not be read
     */
    public EngineVersion getEngineVersion() {
        return engineVersion;
    }
}
