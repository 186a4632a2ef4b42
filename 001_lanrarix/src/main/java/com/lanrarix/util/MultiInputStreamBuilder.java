/*
 * Streams a list of files as back-to-back frames, each an 8-byte big-endian length followed by the
 * file's bytes, opening one file at a time; the static read undoes the framing into byte arrays.
 * An instance starts on an empty stream, so the first read falls through to next, which closes the
 * spent stream and opens the next frame.
 */
package com.lanrarix.util;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * One stream of several files: each file's length (8 bytes, big-endian)
 * followed by its bytes, in the order given.
 */
public class MultiInputStreamBuilder extends InputStream {

    private final File[] files;
    /**
     * Index of the file being streamed: -1 before the first, and files.length once the stream is
     * finished or closed.
     */
    private int index = -1;
    private InputStream current = new ByteArrayInputStream(new byte[0]);

    public MultiInputStreamBuilder(File[] files) {
        this.files = files;
    }

    /** Moves to the next file's frame; false after the last. */
    private boolean next() throws IOException {
        current.close();
        if (++index >= files.length) {
            return false;
        }
        // ByteBuffer writes big-endian by default, matching DataInputStream.readLong in read; the
        // length is taken when the frame opens and must equal the number of bytes then read from
        // the file.
        byte[] length = ByteBuffer.allocate(8).putLong(files[index].length()).array();
        current = new SequenceInputStream(new ByteArrayInputStream(length), new FileInputStream(files[index]));
        return true;
    }

    public int read() throws IOException {
        byte[] one = new byte[1];
        return read(one, 0, 1) == -1 ? -1 : one[0] & 0xff;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        // Asking for zero bytes returns 0 at once, as InputStream requires, instead of opening a
        // frame.
        if (len == 0) {
            return 0;
        }
        while (true) {
            // -1 from a finished frame moves on to the next file, so frames follow each other with
            // no gap; an empty file contributes just its 8 length bytes.
            int n = current.read(b, off, len);
            if (n != -1) {
                return n;
            }
            if (!next()) {
                return -1;
            }
        }
    }

    public void close() throws IOException {
        current.close();
        // Setting the index to the end makes next report the end, so reads after close give -1.
        index = files.length;
    }

    /**
     * Splits a stream made by this class back into the files' contents.
     */
    public static List<byte[]> read(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        List<byte[]> parts = new ArrayList<byte[]>();
        while (true) {
            long length;
            try {
                // A clean end of stream before a length means every frame has been read; an end
                // inside a frame's bytes makes readFully throw EOFException out of the method.
                length = data.readLong();
            } catch (EOFException e) {
                return parts;
            }
            // The length is cast to int, so each part must fit in a byte array.
            byte[] part = new byte[(int) length];
            data.readFully(part);
            parts.add(part);
        }
    }
}
