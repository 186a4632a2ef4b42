/*
 * Builds a new ConversionSettings on every call from three engine properties, with false passed as
 * the fallback for each, so callers never share an instance.
 */
package com.lanrarix.document.converter;

import com.lanrarix.util.DMProperties;

/**
 * The system's default conversion settings, from the engine properties.
 */
public final class ConversionSettingsHelper {

    private ConversionSettingsHelper() {
    }

    public static ConversionSettings getDefaultConversionSettings() {
        return new ConversionSettings(
                DMProperties.getBoolean("lanrarix.converter.settings.extractFonts", false),
                DMProperties.getBoolean("lanrarix.converter.settings.extractSensitivityLabels", false),
                DMProperties.getBoolean("lanrarix.converter.settings.removeExternalChartReferences", false));
    }
}
