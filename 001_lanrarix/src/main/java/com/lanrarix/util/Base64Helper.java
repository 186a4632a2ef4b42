/*
 * Wraps the JDK's Base64 class. Decoding uses the MIME decoder, which ignores any character
 * outside the BASE64 alphabet, not just line breaks.
 */
package com.lanrarix.util;

import java.util.Base64;

/**
 * Converts between bytes and their BASE64 text.
 */
public class Base64Helper {

    private Base64Helper() {
    }

    /** The BASE64 text of the given bytes, on one line. */
    public static String toBase64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    /** The bytes of the given BASE64 text; line breaks in the text are skipped. */
    public static byte[] toBytes(String base64) {
        return Base64.getMimeDecoder().decode(base64);
    }
}
