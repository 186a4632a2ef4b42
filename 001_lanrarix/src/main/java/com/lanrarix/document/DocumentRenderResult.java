/*
 * Stats on one render: output size in bytes, page count, whether errors were found and whether the
 * output is a zip. Each value is set once by the constructor and read through a getter.
 */
package com.lanrarix.document;

import com.lanrarix.template.store.TemplateIdentifier;

/**
 * The stats on a rendered document.
 */
public class DocumentRenderResult {

    private final long length;
    private final int documentPageCount;
    private final boolean errorsDetected;
    private final boolean zipped;

    public DocumentRenderResult(long length, int documentPageCount, boolean errorsDetected,
                                TemplateIdentifier templateId, boolean zipped) {
        // The short form passes null coordinated results to the full constructor.
        this(length, documentPageCount, errorsDetected, templateId, zipped, null);
    }

    public DocumentRenderResult(long length, int documentPageCount, boolean errorsDetected,
                                TemplateIdentifier templateId, boolean zipped,
                                CoordinatedRenderResults coordinatedResults) {
        this.length = length;
        this.documentPageCount = documentPageCount;
        this.errorsDetected = errorsDetected;
        this.zipped = zipped;
    }

    /** @return the number of bytes of the document (of all documents for a zip) */
    public long getLength() {
        return length;
    }

    /**
     * Returns the page count as the caller supplied it; no range check is made here.
     */
    public int getDocumentPageCount() {
        return documentPageCount;
    }

    /** @return true if population found errors in the document */
    public boolean isErrorsDetected() {
        return errorsDetected;
    }

    /** @return true if the result is a zip of documents */
    public boolean isZipped() {
        return zipped;
    }
}
