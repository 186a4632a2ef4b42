package com.lanrarix.document;

import com.lanrarix.template.store.TemplateIdentifier;

/**
 * The stats on one document of a coordinator template's render, with the
 * page and file options of its group.
 */
public class CoordinatedRenderResult extends DocumentRenderResult {

    private final boolean padToEvenPage;
    private final boolean padToOddPage;
    private final boolean newFile;
    private final String newFileName;
    private final boolean repeatsFirstEntryTotals;

    /**
     * @param repeatsFirstEntryTotals true when the length and page count are
     * those of an earlier entry of the same conversion
     */
    public CoordinatedRenderResult(long length, int documentPageCount, boolean errorsDetected,
                                   TemplateIdentifier basedOn, boolean zipped, boolean padToEvenPage,
                                   boolean padToOddPage, boolean newFile, String newFileName,
                                   boolean repeatsFirstEntryTotals) {
        super(length, documentPageCount, errorsDetected, basedOn, zipped);
        this.padToEvenPage = padToEvenPage;
        this.padToOddPage = padToOddPage;
        this.newFile = newFile;
        this.newFileName = newFileName;
        this.repeatsFirstEntryTotals = repeatsFirstEntryTotals;
    }
}
