/*
 * Helpers shared by the image readers: peeking at a stream's first bytes, matching ASCII
 * signatures at an offset, reading little-endian integers, and viewing bytes as Latin-1 text so
 * that each byte maps to exactly one char.
 */
package com.lanrarix.util.image;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Reading the first bytes of an image.
 */
final class ImageHeads {

    private ImageHeads() {
    }

    /**
     * Reads up to max bytes and puts the stream back to where it was.
     */
    static byte[] read(BufferedInputStream in, int max) throws IOException {
        // With the mark limit equal to max, reset stays valid. Reading stops at max bytes or at
        // end of stream, so a short stream gives a shorter array and an empty stream gives an
        // empty one.
        in.mark(max);
        byte[] buf = new byte[max];
        int n = 0;
        int r;
        while (n < max && (r = in.read(buf, n, max - n)) != -1) {
            n += r;
        }
        in.reset();
        byte[] head = new byte[n];
        System.arraycopy(buf, 0, head, 0, n);
        return head;
    }

    static boolean startsWith(byte[] head, int offset, String text) {
        byte[] t = text.getBytes(StandardCharsets.ISO_8859_1);
        // A null head, or one too short to hold the text at that offset, counts as no match.
        if (head == null || head.length < offset + t.length) {
            return false;
        }
        for (int i = 0; i < t.length; i++) {
            if (head[offset + i] != t[i]) {
                return false;
            }
        }
        return true;
    }

    static int le16(byte[] b, int i) {
        // Bytes are masked to 0..255 before shifting: 0x34, 0x12 give 0x1234. le32 comes out
        // negative when the top byte is 0x80 or more.
        return (b[i] & 0xff) | ((b[i + 1] & 0xff) << 8);
    }

    static int le24(byte[] b, int i) {
        return le16(b, i) | ((b[i + 2] & 0xff) << 16);
    }

    static int le32(byte[] b, int i) {
        return le24(b, i) | ((b[i + 3] & 0xff) << 24);
    }

    static String text(byte[] head) {
        return new String(head, StandardCharsets.ISO_8859_1);
    }
}
