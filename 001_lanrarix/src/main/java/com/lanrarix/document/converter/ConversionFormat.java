/*
 * A fixed, serializable set of output formats that are looked up by extension. Equality and
 * hashing go by extension alone, so formats can key maps such as the per-format conversion
 * properties. A deserialized copy also equals its constant even though it is a different object.
 */
package com.lanrarix.document.converter;

import java.io.Serializable;

/**
 * An output format of a conversion: a name and a file extension (with its leading dot).
 */
public final class ConversionFormat implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final ConversionFormat FORMAT_PDF = new ConversionFormat("pdf", ".pdf");
    public static final ConversionFormat FORMAT_DOCX = new ConversionFormat("docx", ".docx");
    public static final ConversionFormat FORMAT_WORD = new ConversionFormat("doc", ".doc");
    public static final ConversionFormat FORMAT_ODT = new ConversionFormat("odt", ".odt");
    public static final ConversionFormat FORMAT_TEXT = new ConversionFormat("txt", ".txt");
    public static final ConversionFormat FORMAT_HTML = new ConversionFormat("html", ".html");

    private static final ConversionFormat[] FORMATS = { FORMAT_PDF, FORMAT_DOCX, FORMAT_WORD,
            FORMAT_ODT, FORMAT_TEXT, FORMAT_HTML };

    private final String formatName;
    private final String extension;

    private ConversionFormat(String formatName, String extension) {
        this.formatName = formatName;
        this.extension = extension;
    }

    public String getFormatName() {
        return formatName;
    }

    public String getExtension() {
        return extension;
    }

    /**
     * @param ext an extension, with or without its dot, in any case
     * @return the format, or null when none has this extension
     */
    public static ConversionFormat getFormat(String ext) {
        if (ext == null) {
            return null;
        }
        // The dot is added when it is missing, so "PDF", ".pdf" and "Pdf" all match FORMAT_PDF.
        String dotted = ext.startsWith(".") ? ext : "." + ext;
        for (ConversionFormat format : FORMATS) {
            if (format.extension.equalsIgnoreCase(dotted)) {
                return format;
            }
        }
        return null;
    }

    /**
     * @return the format named by the file name's extension, or null
     */
    public static ConversionFormat getFormatForFileName(String fileName) {
        // The last dot is used, so "report.final.PDF" yields ".PDF" and then FORMAT_PDF. A null
        // name, or one without a dot, gives null.
        int idx = fileName == null ? -1 : fileName.lastIndexOf('.');
        return idx == -1 ? null : getFormat(fileName.substring(idx));
    }

    /**
     * @return true when the file name already ends with the format's extension
     */
    public static boolean hasCorrectExtension(String fileName, ConversionFormat format) {
        // Only the file name is lowercased. This matches because every extension here is
        // lowercase; format must not be null.
        return fileName != null && fileName.toLowerCase().endsWith(format.extension);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ConversionFormat && ((ConversionFormat) o).extension.equals(extension);
    }

    @Override
    public int hashCode() {
        return extension.hashCode();
    }

    @Override
    public String toString() {
        return formatName;
    }
}
