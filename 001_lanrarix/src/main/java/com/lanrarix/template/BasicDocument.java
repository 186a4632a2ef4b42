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
 * sensitivity labels. Cleanup deletes the file when it was made to be deleted.
 */
public class BasicDocument {

    private final File file;
    private final boolean deleteOnCleanup;
    private final long length;
    private final int documentPageCount;
    private final FontInfo fontInfo;
    private final SensitivityLabelInfo sensitivityLabelInfo;
    private boolean processedByExternalConverter;

    public BasicDocument(File file, boolean deleteOnCleanup, int documentPageCount,
            FontInfo fontInfo, SensitivityLabelInfo sensitivityLabelInfo) {
        this.file = file;
        this.deleteOnCleanup = deleteOnCleanup;
        this.length = file.length();
        this.documentPageCount = documentPageCount;
        this.fontInfo = fontInfo;
        this.sensitivityLabelInfo = sensitivityLabelInfo;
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

    public InputStream getInputStream() throws IOException {
        return new FileInputStream(file);
    }

    public boolean isProcessedByExternalConverter() {
        return processedByExternalConverter;
    }

    public void setProcessedByExternalConverter(boolean processedByExternalConverter) {
        this.processedByExternalConverter = processedByExternalConverter;
    }

    public void cleanup() {
        if (deleteOnCleanup) {
            FileUtilities.delete(file);
        }
    }
}
