/*
 * Describes the output of one render. Converters read its formats and its per-format properties,
 * and the output file name and the zip decision are derived from the same fields, so the name's
 * extension follows what is produced. The copy constructor gives a copy whose format array can be
 * replaced, and whose property map can take new entries, without touching the original.
 */
package com.lanrarix.document.converter;

import com.lanrarix.template.population.render.RendererRegistry;

import java.util.HashMap;
import java.util.Map;

/**
 * What a render produces: the output format(s) and the output file name. Several formats, or a
 * single one with compression asked for, come out as one zip.
 */
public class ConversionInstruction {

    /**
     * Keys of the per-format property maps that steer the office engine rather than the filter.
     */
    public static class OfficeEngineProperties {
        /** Boolean: export character background as Word text highlighting. */
        public static final String WORD_TEXT_HIGHLIGHTING = "lanrarix.officeEngine.wordTextHighlighting";
    }

    private ConversionFormat[] conversionFormats;
    private String outputFileName;
    private boolean compressSingleDocument;
    /**
     * True unless turned off, so the data provider is cleaned up by default.
     */
    private boolean cleanupDataProvider = true;
    private boolean convertOnly;
    private RendererRegistry rendererRegistry;
    /**
     * Keyed by ConversionFormat, which compares by extension, so any equal format finds the entry.
     * The raw Map values are returned as they are.
     */
    private Map<ConversionFormat, Map> conversionProperties = new HashMap<ConversionFormat, Map>();

    public ConversionInstruction() {
    }

    public ConversionInstruction(ConversionInstruction other) {
        // The array is cloned, but the property map is copied only one level deep: the inner
        // per-format maps are still shared with the original.
        this.conversionFormats = other.conversionFormats == null ? null : other.conversionFormats.clone();
        this.outputFileName = other.outputFileName;
        this.compressSingleDocument = other.compressSingleDocument;
        this.cleanupDataProvider = other.cleanupDataProvider;
        this.convertOnly = other.convertOnly;
        this.rendererRegistry = other.rendererRegistry;
        this.conversionProperties = new HashMap<ConversionFormat, Map>(other.conversionProperties);
    }

    public ConversionFormat[] getConversionFormats() {
        return conversionFormats;
    }

    public void setConversionFormats(ConversionFormat[] conversionFormats) {
        this.conversionFormats = conversionFormats;
    }

    public String getOutputFileName() {
        return outputFileName;
    }

    public void setOutputFileName(String outputFileName) {
        this.outputFileName = outputFileName;
    }

    /**
     * @return the output file name with the extension of what is produced: ".zip" for a zipped
     *         result, else the single format's extension (unless the name already has it)
     */
    public String getOutputFileNameWithFormats() {
        String name = outputFileName;
        // A zip takes precedence. The name "report" with pdf and docx gives "report.zip", and
        // "Out.ZIP" is kept as it is.
        if (producesZippedDocument()) {
            return name != null && name.toLowerCase().endsWith(".zip") ? name : name + ".zip";
        }
        // With no formats the name comes back unchanged. With one format, "report" and pdf give
        // "report.pdf", while "Report.PDF" already ends with the extension once lowercased and is
        // kept.
        if (conversionFormats == null || conversionFormats.length == 0
                || ConversionFormat.hasCorrectExtension(name, conversionFormats[0])) {
            return name;
        }
        return name + conversionFormats[0].getExtension();
    }

    public boolean compressSingleDocument() {
        return compressSingleDocument;
    }

    /**
     * @return true when the result is a zip: several formats, or one compressed
     */
    public boolean producesZippedDocument() {
        // A single format counts as zipped only when compression is asked for; no formats and no
        // compression means the result is not zipped.
        return compressSingleDocument || (conversionFormats != null && conversionFormats.length > 1);
    }

    public boolean cleanupDataProvider() {
        return cleanupDataProvider;
    }

    public void setCleanupDataProvider(boolean cleanupDataProvider) {
        this.cleanupDataProvider = cleanupDataProvider;
    }

    /**
     * @return true when the document is only converted (no TOC update, no page count)
     */
    public boolean isConvertOnly() {
        return convertOnly;
    }

    public void setConvertOnly(boolean convertOnly) {
        this.convertOnly = convertOnly;
    }

    public RendererRegistry getRendererRegistry() {
        return rendererRegistry;
    }

    /**
     * @return the properties handed to the office when saving in this format, or null
     */
    public Map getConversionProperties(ConversionFormat format) {
        return conversionProperties.get(format);
    }
}
