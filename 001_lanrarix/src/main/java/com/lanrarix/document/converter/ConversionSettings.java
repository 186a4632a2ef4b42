/*
 * Three flags fixed at construction. The no-argument constructor leaves all three false, which
 * matches the fallback values ConversionSettingsHelper passes for unset properties.
 */
package com.lanrarix.document.converter;

/**
 * How a conversion treats its input: whether fonts and DOCX sensitivity labels are collected and
 * whether references to external chart data are stripped from the output.
 */
public class ConversionSettings {

    /**
     * There are no setters, so changing a setting means building a new instance.
     */
    private boolean extractFonts;
    private boolean extractSensitivityLabels;
    private boolean removeExternalChartReferences;

    public ConversionSettings() {
    }

    public ConversionSettings(boolean extractFonts, boolean extractSensitivityLabels,
            boolean removeExternalChartReferences) {
        this.extractFonts = extractFonts;
        this.extractSensitivityLabels = extractSensitivityLabels;
        this.removeExternalChartReferences = removeExternalChartReferences;
    }

    public boolean getExtractFonts() {
        return extractFonts;
    }

    public boolean getExtractSensitivityLabels() {
        return extractSensitivityLabels;
    }

    public boolean getRemoveExternalChartReferences() {
        return removeExternalChartReferences;
    }
}
