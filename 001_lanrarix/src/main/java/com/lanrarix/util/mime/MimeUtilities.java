/*
 * Three independent checks that recognise a format by its content. Two walk a zip stream's entries
 * and one reads a file's first bytes. The zip checks consume the given stream without closing it,
 * so each call needs a fresh stream, and the caller closes it.
 */
package com.lanrarix.util.mime;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Tells document formats apart by their content rather than their file name.
 */
public class MimeUtilities {

    private static final String ODT_MIME_TYPE = "application/vnd.oasis.opendocument.text";

    private MimeUtilities() {
    }

    /** True when the stream is a zip package holding a Word main document (word/document.xml). */
    public static boolean isDocxFormat(InputStream is) throws IOException {
        ZipInputStream zin = new ZipInputStream(is);
        ZipEntry entry;
        // Only entry names are compared, in archive order, and the answer is given at the first
        // matching name.
        while ((entry = zin.getNextEntry()) != null) {
            if ("word/document.xml".equals(entry.getName())) {
                return true;
            }
        }
        return false;
    }

    /** True when the stream is a zip package whose mimetype entry names an OpenDocument text. */
    public static boolean isOdtFormat(InputStream is) throws IOException {
        ZipInputStream zin = new ZipInputStream(is);
        ZipEntry entry;
        while ((entry = zin.getNextEntry()) != null) {
            if ("mimetype".equals(entry.getName())) {
                // Reads one byte more than the expected type, so a longer value such as
                // "...opendocument.text-template" yields "...text-" and fails. trim drops
                // surrounding white space, and only the first mimetype entry is judged.
                String type = new String(zin.readNBytes(ODT_MIME_TYPE.length() + 1), StandardCharsets.US_ASCII);
                return ODT_MIME_TYPE.equals(type.trim());
            }
        }
        return false;
    }

    /** True when the file starts with the RTF signature "{\rtf". */
    public static boolean isRtfFormat(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            // Reads at most five bytes; a shorter file gives a shorter string and so false.
            byte[] start = in.readNBytes(5);
            return "{\\rtf".equals(new String(start, StandardCharsets.US_ASCII));
        }
    }
}
