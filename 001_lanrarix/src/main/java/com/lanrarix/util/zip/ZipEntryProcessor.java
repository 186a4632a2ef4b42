/*
 * Callback contract for walking a zip archive one entry at a time: process reads the current entry
 * from the stream and returns a ProcessResult that either keeps the entry's bytes or supplies new
 * content, together with an optional task run once the entry is written.
 */
package com.lanrarix.util.zip;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Looks at each entry of a zip archive in turn (FileUtilities.updateZip / scanZip) and says
 * whether the entry is kept as it is or replaced.
 */
public interface ZipEntryProcessor {

    /**
     * @param entry the current entry
     * @param zin the archive, positioned at the start of the entry's content
     */
    ProcessResult process(ZipEntry entry, ZipInputStream zin) throws IOException;

    /** What to do with an entry, and what to run once it has been written. */
    class ProcessResult {

        public enum ResultAction { COPY, UPDATE }

        /** UPDATE writes replacementStream as the entry's content; otherwise it is copied. */
        public ResultAction action;
        public InputStream replacementStream;
        /** Run after the entry is written, may be null. */
        public Runnable cleanup;
    }
}
