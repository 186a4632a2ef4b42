/*
 * Holds one stateless PDFUtilities that counts pages with PDFBox and is shared by every caller.
 */
package com.lanrarix.util.pdf;

import java.io.File;
import java.io.IOException;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;

/**
 * Hands out the PDF helpers (backed by Apache PDFBox).
 */
public class PDFUtilitiesFactory {

    private static final PDFUtilities INSTANCE = new PDFUtilities() {
        @Override
        public int countPages(File pdf) throws IOException {
            // The document is loaded from the file and closed by try-with-resources, even when
            // counting throws.
            try (PDDocument document = Loader.loadPDF(pdf)) {
                return document.getNumberOfPages();
            }
        }
    };

    private PDFUtilitiesFactory() {
    }

    public static PDFUtilities getPdfUtilitiesInstance() {
        return INSTANCE;
    }
}
