/*
 * Names which part of an ODF file is being analysed; only content and styles have tests of their
 * own.
 */
package com.lanrarix.template.analysis.openoffice;

/**
 * The part of an ODF file being analysed.
 */
public enum ProcessingContentFile {
    CONTENT, STYLES, META, MANIFEST;

    public boolean isContent() {
        return this == CONTENT;
    }

    public boolean isStyles() {
        return this == STYLES;
    }
}
