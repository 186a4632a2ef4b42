/*
 * Treats a stream that starts with %PDF as an image and sizes it from the first /MediaBox found in
 * the first 64 KiB, in points; other streams go to the delegate.
 */
package com.lanrarix.util.image;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads PDF documents given as images (the size of the first page box, in points), and hands other images on.
 */
public class PdfAwareImageInfo extends FormatAwareImageInfo {

    private static final String NUMBER = "\\s*(-?[0-9.]+)";
    /**
     * Captures the four numbers of a box [llx lly urx ury], with any white space between them.
     */
    private static final Pattern MEDIA_BOX = Pattern.compile("/MediaBox\\s*\\[" + NUMBER + NUMBER + NUMBER + NUMBER);

    public PdfAwareImageInfo(ImageInfoProvider delegate) {
        super(delegate);
    }

    protected boolean isOwnFormat(byte[] head) {
        return ImageHeads.startsWith(head, 0, "%PDF");
    }

    protected void readSize() {
        Matcher m = MEDIA_BOX.matcher(ImageHeads.text(head));
        if (m.find()) {
            // Width is urx minus llx and height is ury minus lly: [0 0 612 792] gives 612 by 792.
            // A head with no plain-text /MediaBox leaves both 0, so check returns false.
            width = (int) Math.round(Double.parseDouble(m.group(3)) - Double.parseDouble(m.group(1)));
            height = (int) Math.round(Double.parseDouble(m.group(4)) - Double.parseDouble(m.group(2)));
        }
    }
}
