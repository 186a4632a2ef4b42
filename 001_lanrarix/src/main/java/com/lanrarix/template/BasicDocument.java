/*
 * Wraps a file made by a conversion together with metadata fixed at construction. When owned, the
 * constructor moves the file through takeOver before reading its length, so the length is that of
 * the file this object keeps. cleanup deletes only owned files. The external-converter flag is the
 * one mutable field and is set after construction.
 */
package com.lanrarix.template;

import com.lanrarix.template.analysis.fontmapping.FontInfo;
import com.lanrarix.template.analysis.sensitivitylabel.SensitivityLabelInfo;
import com.lanrarix.util.FileUtilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A converted document held in a file, with its length (taken when made), page count, fonts and
 * sensitivity labels. A document that owns its file moves it to a temp file of its own when made
 * (so that the converter may clear its working area) and deletes it on cleanup.
 */
public class BasicDocument {

    private final File file;
    private final boolean owned;
    private final long length;
    private final int documentPageCount;
    private final FontInfo fontInfo;
    private final SensitivityLabelInfo sensitivityLabelInfo;
    private boolean processedByExternalConverter;

    public BasicDocument(File file, boolean owned, int documentPageCount,
            FontInfo fontInfo, SensitivityLabelInfo sensitivityLabelInfo) throws IOException {
        // The move must happen before the length is read on the next lines. An unowned file is
        // used in place and is never deleted by this object.
        this.file = owned ? takeOver(file) : file;
        this.owned = owned;
        this.length = this.file.length();
        this.documentPageCount = documentPageCount;
        this.fontInfo = fontInfo;
        this.sensitivityLabelInfo = sensitivityLabelInfo;
    }

    /**
     * A rename is tried first. When renameTo returns false, the content is copied into the new
     * temp file and the source is then deleted. Either way the returned file is the one this
     * document keeps.
     */
    private static File takeOver(File file) throws IOException {
        File own = FileUtilities.createTempFile("dm_", "doc");
        if (!file.renameTo(own)) {
            FileUtilities.copyFile(file, own);
            FileUtilities.delete(file);
        }
        return own;
    }

    public File getFile() {
        return file;
    }

    public long getLength() {
        return length;
    }

    public int getDocumentPageCount() {
        return documentPageCount;
    }

    public FontInfo getFontInfo() {
        return fontInfo;
    }

    public SensitivityLabelInfo getSensitivityLabelInfo() {
        return sensitivityLabelInfo;
    }

    /**
     * Each call opens a new stream, which the caller owns and must close.
     */
    public InputStream getInputStream() throws IOException {
        return new FileInputStream(file);
    }

    public boolean isProcessedByExternalConverter() {
        return processedByExternalConverter;
    }

    public void setProcessedByExternalConverter(boolean processedByExternalConverter) {
        this.processedByExternalConverter = processedByExternalConverter;
    }

    /**
     * Files that are not owned are left for their owner to remove.
     */
    public void cleanup() {
        if (owned) {
            FileUtilities.delete(file);
        }
    }
}
