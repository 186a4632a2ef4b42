/*
 * Computes MD5 hashes written as lower-case hex. B() makes a fresh digest, digest drains a stream
 * into it, and A hashes each given class's byte-code by reading its class file as a resource
 * beside the class.
 */
package com.lanrarix.util;

import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

/**
 * MD5 hashes, given as lower-case hex strings.
 */
public class B {

    private B() {
    }

    /**
     * @return a new MD5 digest
     */
    public static MessageDigest B() {
        try {
            // Every Java platform must offer MD5, so this exception path is not expected to occur.
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("MD5 not available", e);
        }
    }

    /**
     * Reads the stream to its end through the digest.
     *
     * @return the hash of what was read
     */
    public static String digest(MessageDigest digest, InputStream in) throws IOException {
        byte[] buf = new byte[8192];
        int read;
        while ((read = in.read(buf)) != -1) {
            digest.update(buf, 0, read);
        }
        // MessageDigest.digest resets the digest, leaving it ready for a fresh hash. The stream is
        // left open for the caller to close.
        return hex(digest.digest());
    }

    /**
     * @return the hash of what has been read through the stream, which updates the digest
     */
    public static String getHexString(MessageDigest digest, DigestInputStream in) {
        // Hashes whatever has been fed to the digest so far, then resets the digest.
        return hex(digest.digest());
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Each byte gives two digits, high nibble first: -1 (0xff) gives "ff" and 10 gives
            // "0a". An MD5 hash therefore always comes out as 32 characters.
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }

    /**
     * @return the hash of each class's byte-code as loaded, in the order given
     * @throws IOException when a class's byte-code cannot be read
     */
    public static List A(Class[] classes) throws IOException {
        List<String> hashes = new ArrayList<String>();
        for (Class c : classes) {
            // Takes the simple name after the last dot, which getResourceAsStream resolves within
            // the class's package. For example, com.lanrarix.util.A gives A.class, and a nested
            // class keeps its '$' part.
            String resource = c.getName().substring(c.getName().lastIndexOf('.') + 1) + ".class";
            InputStream in = c.getResourceAsStream(resource);
            if (in == null) {
                throw new IOException("No byte-code for " + c.getName());
            }
            try {
                hashes.add(digest(B(), in));
            } finally {
                in.close();
            }
        }
        return hashes;
    }
}
