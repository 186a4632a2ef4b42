/*
 * Recognises placeable WMF and EMF files by their headers and turns the stored frame or bounding
 * box into pixels at 96 per inch; every other stream goes to the delegate.
 */
package com.lanrarix.util.image;

/**
 * Reads Windows metafiles, WMF (placeable) and EMF, given as images (the size at 96 pixels an inch), and hands other images on.
 */
public class MetafileImageInfo extends FormatAwareImageInfo {

    public MetafileImageInfo(ImageInfoProvider delegate) {
        super(delegate);
    }

    protected boolean isOwnFormat(byte[] head) {
        // Placeable WMF starts with the key 0x9ac6cdd7 (little-endian); EMF has record type 1 at
        // offset 0 and the text " EMF" at offset 40.
        return (head.length > 14 && ImageHeads.le32(head, 0) == 0x9ac6cdd7) || (head.length > 44 && ImageHeads.le32(head, 0) == 1 && ImageHeads.startsWith(head, 40, " EMF"));
    }

    protected void readSize() {
        if (ImageHeads.le32(head, 0) == 1) {
            // EMF frame, in hundredths of a millimetre
            width = (int) Math.round((ImageHeads.le32(head, 32) - ImageHeads.le32(head, 24)) * 96 / 2540.0);
            height = (int) Math.round((ImageHeads.le32(head, 36) - ImageHeads.le32(head, 28)) * 96 / 2540.0);
        } else {
            // placeable WMF bounding box, in units per inch
            int inch = ImageHeads.le16(head, 14);
            if (inch > 0) {
                // Coordinates are signed 16-bit, hence the short casts. At 1440 units per inch, a
                // box from 0 to 2880 gives 192 pixels. An inch value of 0 leaves the size 0, so
                // check fails.
                width = (int) Math.round(((short) ImageHeads.le16(head, 10) - (short) ImageHeads.le16(head, 6)) * 96.0 / inch);
                height = (int) Math.round(((short) ImageHeads.le16(head, 12) - (short) ImageHeads.le16(head, 8)) * 96.0 / inch);
            }
        }
    }
}
