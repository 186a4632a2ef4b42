/*
 * Finds the most likely LibreOffice or OpenOffice install directory for the current platform and
 * returns its path, or an empty string when none is found. It scans fixed install roots for
 * readable folders whose lowercase names start with a known office prefix and contain none of the
 * component or SDK infixes. On macOS it steps into the bundle's Contents folder. The collected
 * candidates are then sorted by a comparator that weighs JVM bitness on Windows, LibreOffice over
 * other names, version numbers in the folder name, modification time and finally name, and the
 * first one wins.
 */
package com.lanrarix.webserver.server.config;

import com.lanrarix.util.PlatformUtilities;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DefaultOfficeLocation {

    /**
     * Needs at least two digit groups each followed by a dot, then optionally more digits and one
     * more dot-number group; "libreoffice 7.4.2" yields "7.4.2", while "libreoffice 7.4" has no
     * match and so counts as unversioned.
     */
    private static final Pattern VERSION_REGEX_PATTERN = Pattern.compile(
            "(\\d+\\.)(\\d+\\.)(\\d+)?(\\.\\d+)?");

    public static String getDefaultOfficeLocation() {

        // Roots are scanned in array order, but the final sort, not scan order, decides which
        // candidate is returned.
        String[] platformInstallAreas;
        if (PlatformUtilities.isWindows()) {
            platformInstallAreas = new String[] {
                    "c:/Program Files (x86)",
                    "c:/Program Files"
            };
        } else if (PlatformUtilities.isMac()) {
            platformInstallAreas = new String[] {
                    "/Applications"
            };
        } else {
            platformInstallAreas = new String[] {
                    "/opt",
                    "/usr/lib",
                    "/apps"
            };
        }
        final String[] officePrefixOptions = new String[] {
                "libreoffice",
                "libre office",
                "openoffice",
                "open office"
        };
        // Any folder whose lowercase name contains one of these is skipped; the leading spaces
        // mean "libreoffice writer" is excluded but "libreofficedraw" is not, whereas "sdk" has no
        // space and matches anywhere in the name.
        final String[] infixExcludes = new String[] {
                " writer",
                " draw",
                " calc",
                " math",
                " impress",
                " base",
                "sdk"
        };

        // A macOS bundle keeps its files in a Contents subfolder, so findCandidates substitutes
        // that subfolder when it is a readable directory.
        String appendSuffix = PlatformUtilities.isMac() ? "Contents" : null;
        List<File> candidates = findCandidates(platformInstallAreas, officePrefixOptions, infixExcludes,
                appendSuffix);
        // Sorting puts the preferred candidate at index 0; a negative result from compare places
        // o1 ahead of o2.
        Collections.sort(candidates, new Comparator<File>() {
            @Override
            public int compare(File o1, File o2) {

                final String name1 = installFolderName(o1);
                final String name2 = installFolderName(o2);

                boolean isLibre1 = name1.indexOf("libre") != -1;
                boolean isLibre2 = name2.indexOf("libre") != -1;

                // On Windows, bitness is decided before anything else: with a 64-bit JVM a path
                // containing "(x86)" sorts after one without, and with a 32-bit JVM it sorts
                // first, so the build matching the JVM wins even over the LibreOffice preference.
                if (PlatformUtilities.isWindows()) {
                    String path1 = o1.getPath().toLowerCase();
                    String path2 = o2.getPath().toLowerCase();
                    boolean path1_32bit = path1.indexOf("(x86)") != -1;
                    boolean path2_32bit = path2.indexOf("(x86)") != -1;
                    if (path1_32bit != path2_32bit) {
                        if (path1_32bit) { // item 1 is 32bit, item 2 is not
                            return PlatformUtilities.isJVM64Bit() ? 1 : -1;
                        } else { // item 1 is 64bit, item 2 is not 
                            return PlatformUtilities.isJVM64Bit() ? -1 : 1;
                        }
                    }
                }

                // Names containing "libre" go ahead of names that don't.
                if (isLibre1 && !isLibre2) {
                    return -1;
                }

                if (!isLibre1 && isLibre2) {
                    return 1;
                }

                String version1 = getVersion(name1);
                String version2 = getVersion(name2);

                // give preference to versions in the name ahead of file date ...
                // first available.
                if ((version1 != null) || (version2 != null)) {
                    // A versioned name beats an unversioned one; when both have versions the
                    // higher one wins, and only equal versions fall through to the date check.
                    if ((version1 != null) && (version2 == null)) {
                        return -1;
                    }
                    if ((version1 == null) && (version2 != null)) {
                        return 1;
                    }
                    int r = compareVersions(version1, version2);
                    if (r != 0) {
                        return r;
                    }
                }

                // Newer modification time comes first; File.lastModified returns 0 when the time
                // can't be read, so such folders sort last among otherwise equal ones.
                if (o1.lastModified() > o2.lastModified()) {
                    return -1;
                }

                if (o1.lastModified() < o2.lastModified()) {
                    return 1;
                }

                // Last resort is reverse name order, so "openoffice4" comes before "openoffice3"
                // when everything else ties.
                return -name1.compareTo(name2);
            }

            // On macOS the candidate may be the Contents folder, whose name carries no version or
            // product, so the bundle folder above it is used instead; lowercasing keeps the
            // "libre" check case-insensitive.
            private String installFolderName(File f) {
                if (PlatformUtilities.isMac() && "Contents".equals(f.getName()) && f.getParentFile() != null) {
                    return f.getParentFile().getName().toLowerCase();
                }
                return f.getName().toLowerCase();
            }

            // Returns the first version-like run found anywhere in the name, or null when none
            // matches.
            private String getVersion(String name) {
                Matcher m = VERSION_REGEX_PATTERN.matcher(name);
                if (m.find()) {
                    return m.group();
                } else {
                    return null;
                }
            }

            /**
             * Compare v1 with v2, and return
             * -1: if v1 > v2
             * 1: if v1 < v2
             * 0: if v1 == v2
             *
             * e.g. version 3.2.11 will be > than 3.2.3 (because as numbers, 3 == 3 and 2 == 2, but 11 > 2)
             * but version 3.2.11 will be < than 3.3.0.
             */
            private int compareVersions(String v1, String v2) {

                // Parts missing from the shorter version count as 0, so "7.4" and "7.4.0" compare
                // equal; "3.2.11" against "3.3.0" stops at index 1 where 2 < 3 and returns 1,
                // putting 3.3.0 first. String.split drops a trailing empty part, so a match such
                // as "7.4." still parses.
                String[] v1Parts = v1.split("\\.");
                String[] v2Parts = v2.split("\\.");
                int v1Len = v1Parts.length;
                int v2Len = v2Parts.length;
                int len = Math.max(v1Len, v2Len);

                try {
                    for (int i = 0; i < len; i++) {
                        int num1 = i < v1Len ? Integer.parseInt(v1Parts[i]) : 0;
                        int num2 = i < v2Len ? Integer.parseInt(v2Parts[i]) : 0;
                        if (num1 > num2) {
                            return -1;
                        }
                        if (num1 < num2) {
                            return 1;
                        }
                    }
                    return 0; // i.e. version1 == version2

                } catch (NumberFormatException nfe) {
                    // Regex parts are all digits, so this only happens when a part is too large
                    // for an int; the versions then count as equal and the date check decides.
                    return 0;
                }

            }
        });
        // With no candidate the caller gets the empty string, not null.
        String chosen = "";
        if (!candidates.isEmpty()) {
            chosen = candidates.get(0).getPath();
        }
        return chosen;
    }

    /**
     * Gathers matching folders from each root into one list in root order; a root that is missing,
     * unreadable or not a directory is skipped without error.
     */
    private static List<File> findCandidates(final String[] platformInstallAreas, final String[] officePrefixOptions,
                                             final String[] infixExcludes, final String forceSuffixIfExists) {

        final List<File> candidates = new ArrayList<File>();

        for (String platArea : platformInstallAreas) {

            File platformInstallArea = new File(platArea);
            if (platformInstallArea.canRead() && platformInstallArea.isDirectory()) {

                // listFiles is used only to walk the entries: the filter adds each match to
                // candidates itself and always returns false, so the array listFiles returns is
                // ignored.
                platformInstallArea.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File installDir) {
                        String folderName = installDir.getName().toLowerCase();
                        for (String officePrefix : officePrefixOptions) {
                            // A folder counts only if it is itself a readable directory, and a
                            // single excluded infix rejects it outright.
                            if (folderName.startsWith(officePrefix) &&
                                    installDir.isDirectory() && installDir.canRead()) {
                                for (String excludeInfix : infixExcludes) {
                                    if (folderName.toLowerCase().indexOf(excludeInfix) != -1) {
                                        return false;
                                    }
                                }
                                File toAdd = installDir;
                                // The suffix folder replaces the install folder only when it
                                // exists as a readable directory; otherwise the install folder
                                // itself is kept.
                                if (forceSuffixIfExists != null && !forceSuffixIfExists.isEmpty()) {
                                    File newCandidate = new File(installDir, forceSuffixIfExists);
                                    if (newCandidate.exists() && newCandidate.isDirectory() && newCandidate.canRead()) {
                                        toAdd = newCandidate;
                                    }
                                }
                                candidates.add(toAdd);
                            }
                        }
                        return false;
                    }
                });
            }
        }

        return candidates;
    }

}
