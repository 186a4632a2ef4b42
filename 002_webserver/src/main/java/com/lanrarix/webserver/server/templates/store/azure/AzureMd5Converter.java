package com.lanrarix.webserver.server.templates.store.azure;

/**
 * Placeholder (step 7) for step 9: a blob's MD5 as the lower-case hex text that the template
 * store compares (null when the blob has none).
 */
class AzureMd5Converter {

    private AzureMd5Converter() {
    }

    static String toMd5(byte[] contentMd5) {
        if (contentMd5 == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : contentMd5) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
