/*
 * Checked exception raised when font information cannot be collected; it always carries both a
 * message and the underlying cause.
 */
package com.lanrarix.template.analysis.openoffice.fontmapping;

/**
 * Fonts could not be collected.
 */
public class FontInfoExtractorException extends Exception {

    private static final long serialVersionUID = 1L;

    public FontInfoExtractorException(String message, Throwable cause) {
        super(message, cause);
    }
}
