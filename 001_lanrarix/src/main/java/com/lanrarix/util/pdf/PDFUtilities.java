package com.lanrarix.util.pdf;

import java.io.File;
import java.io.IOException;

/**
 * What the engine needs to know of PDF files.
 */
public interface PDFUtilities {

    /**
     * The number of pages of the PDF file.
     */
    int countPages(File pdf) throws IOException;
}
