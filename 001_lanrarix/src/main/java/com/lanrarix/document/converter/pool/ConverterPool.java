package com.lanrarix.document.converter.pool;

import com.lanrarix.util.EngineDetails;

/**
 * Placeholder for the converter pool (step 3): only what population calls.
 */
public class ConverterPool {

    private ConverterPool() {
    }

    /**
     * @return the details of the converters' engine, or null when no converter is online
     */
    public static EngineDetails getConverterEngineDetails() {
        return null;
    }
}
