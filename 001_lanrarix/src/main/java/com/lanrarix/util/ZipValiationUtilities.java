/*
 * Checks an archive entry's name against paths that would reach outside a target folder when
 * joined to it, and returns a reason text instead of throwing.
 */
package com.lanrarix.util;

import java.util.zip.ZipEntry;

/**
 * Checks archive entry names before they are used as paths ("zip slip").
 */
public class ZipValiationUtilities {

    private ZipValiationUtilities() {
    }

    /**
     * @param absolutePathAllowed whether an entry may name an absolute path
     * @return null when the entry's name is safe to extract below a folder, otherwise why it isn't
     */
    public static String validateSafePath(ZipEntry entry, boolean absolutePathAllowed) {
        String name = entry.getName().replace('\\', '/');
        // Backslashes were turned into slashes first, so "\etc" and "C:\x" are caught like "/etc";
        // a ':' as second character marks a drive letter.
        if (!absolutePathAllowed && (name.startsWith("/") || (name.length() > 1 && name.charAt(1) == ':'))) {
            return "entry has an absolute path: " + entry.getName();
        }
        // Only a whole ".." segment is refused, so "a/../b" fails while "a..b" passes.
        for (String segment : name.split("/")) {
            if (segment.equals("..")) {
                return "entry leads outside the target folder: " + entry.getName();
            }
        }
        return null;
    }
}
