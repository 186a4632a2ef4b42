/*
 * Holds one result of analysing the manifest part: a position used later to place the entries for
 * pictures added to the document.
 */
package com.lanrarix.template.analysis.openoffice;

import java.io.Serializable;

/**
 * What the analysis of the manifest found: where entries for pictures added during population
 * are to be written.
 */
public class ODFManifestAnalysis implements Serializable {

    /**
     * 0 until setPictureInsertionPoint is called.
     */
    private long pictureInsertionPoint;

    public ODFManifestAnalysis() {
    }

    public long getPictureInsertionPoint() {
        return pictureInsertionPoint;
    }

    public void setPictureInsertionPoint(long pictureInsertionPoint) {
        this.pictureInsertionPoint = pictureInsertionPoint;
    }
}
