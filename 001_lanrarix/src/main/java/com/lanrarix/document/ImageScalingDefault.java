/*
 * A closed set of image scaling choices, each carrying the string it is known by. The private
 * constructor means only the three constants ever exist, so identity comparison between them is
 * enough.
 */
package com.lanrarix.document;

/**
 * How an image from the data is fitted into the frame the template gives it.
 */
public final class ImageScalingDefault {

    /** use the scaling the system settings name */
    public static final ImageScalingDefault SYSTEM_SETTINGS = new ImageScalingDefault("system");
    /** stretch the image to the frame */
    public static final ImageScalingDefault STRETCH = new ImageScalingDefault("stretch");
    /** fit the image into the frame, keeping its proportions */
    public static final ImageScalingDefault FIT = new ImageScalingDefault("fit");

    private static final ImageScalingDefault[] VALUES = {SYSTEM_SETTINGS, STRETCH, FIT};

    private final String value;

    private ImageScalingDefault(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * @return the scaling of the given value (case ignored), or null if there
     * is none
     */
    public static ImageScalingDefault valueOf(String value) {
        for (ImageScalingDefault isd : VALUES) {
            // The input is trimmed and matched without case, so " Fit " gives FIT. A null input
            // never equals a value, so the loop falls through to null.
            if (isd.value.equalsIgnoreCase(value == null ? null : value.trim())) {
                return isd;
            }
        }
        return null;
    }
}
