/*
 * Stats for one document inside a coordinator template's output; the constructor passes the
 * length, page count, error flag, source template and zip flag on to DocumentRenderResult.
 */
package com.lanrarix.document;

import com.lanrarix.template.store.TemplateIdentifier;

/**
 * The stats on one document of a coordinator template's render.
 */
public class CoordinatedRenderResult extends DocumentRenderResult {

    public CoordinatedRenderResult(long length, int documentPageCount, boolean errorsDetected,
                                   TemplateIdentifier basedOn, boolean zipped, boolean padToEvenPage,
                                   boolean padToOddPage, boolean newFile, String newFileName,
                                   boolean repeatsFirstEntryTotals) {
        super(length, documentPageCount, errorsDetected, basedOn, zipped);
    }
}
