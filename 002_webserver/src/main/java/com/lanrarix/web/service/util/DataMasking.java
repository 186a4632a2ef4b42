/*
 * Replaces characters of a string with '*' while keeping its length, so a masked value shows its
 * size but not its content.
 */
package com.lanrarix.web.service.util;

/**
 * Masks secrets (access keys, passwords, data) before they are logged or shown.
 */
public class DataMasking {

    public enum MaskType {
        /** Keeps the first and last two characters. */
        PARTIAL
    }

    private DataMasking() {
    }

    public static String maskData(String data) {
        return maskData(data, MaskType.PARTIAL);
    }

    public static String maskData(String data, MaskType maskType) {
        if (data == null || data.isEmpty()) {
            return data;
        }
        // Only PARTIAL values longer than 6 keep two characters at each end: "secret123" becomes
        // "se*****23", while "abcdef" becomes "******".
        int keep = (maskType == MaskType.PARTIAL && data.length() > 6) ? 2 : 0;
        StringBuilder sb = new StringBuilder(data.length());
        sb.append(data, 0, keep);
        for (int i = keep; i < data.length() - keep; i++) {
            sb.append('*');
        }
        sb.append(data, data.length() - keep, data.length());
        return sb.toString();
    }
}
