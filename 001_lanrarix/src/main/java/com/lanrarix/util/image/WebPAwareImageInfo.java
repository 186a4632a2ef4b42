/*
 * Front of the image-reader chain for the wrapped ImageInfo. It peeks at the first 64 KiB, reads
 * WebP sizes itself from the RIFF header and hands any other stream to ImageInfo. check sets the
 * checked flag that allowed depends on, so allowed stays false until a check has succeeded. EXIF
 * detection scans the peeked head directly instead of asking ImageInfo.
 */
package com.lanrarix.util.image;

import com.lanrarix.util.EngineVersion;
import com.lanrarix.util.thirdparty.ImageInfo;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads images through ImageInfo, and WebP images itself: those may go into a
 * document only when the office engine is 7.4 or later. It also finds EXIF
 * metadata in JPEG images.
 */
public class WebPAwareImageInfo implements ImageInfoProvider {

    private static final int HEAD = 64 * 1024;

    private final ImageInfo imageInfo;
    private final EngineVersion engineVersion;
    private byte[] head;
    private boolean webp;
    private int width;
    private int height;
    private boolean checked;

    public WebPAwareImageInfo(ImageInfo imageInfo, EngineVersion engineVersion) {
        this.imageInfo = imageInfo;
        this.engineVersion = engineVersion;
    }

    public void setInput(InputStream in) throws IOException {
        BufferedInputStream b = new BufferedInputStream(in, HEAD);
        head = ImageHeads.read(b, HEAD);
        webp = ImageHeads.startsWith(head, 0, "RIFF") && ImageHeads.startsWith(head, 8, "WEBP");
        checked = false;
        if (!webp) {
            // ImageInfo gets the buffered stream, which ImageHeads.read has already reset to its
            // start.
            imageInfo.setInput(b);
        }
    }

    public boolean check() throws IOException {
        if (!webp) {
            checked = imageInfo.check();
            return checked;
        }
        // Lossy VP8 keeps 14-bit width and height at offsets 26 and 28; the top two bits of each
        // field are masked off.
        if (ImageHeads.startsWith(head, 12, "VP8 ") && head.length >= 30) {
            width = ImageHeads.le16(head, 26) & 0x3fff;
            height = ImageHeads.le16(head, 28) & 0x3fff;
        } else if (ImageHeads.startsWith(head, 12, "VP8L") && head.length >= 25) {
            // Lossless VP8L packs width-1 and height-1 as two 14-bit fields in the 32 bits
            // starting at offset 21, so a stored 99 means 100 pixels.
            int bits = ImageHeads.le32(head, 21);
            width = (bits & 0x3fff) + 1;
            height = ((bits >> 14) & 0x3fff) + 1;
        } else if (ImageHeads.startsWith(head, 12, "VP8X") && head.length >= 30) {
            // Extended VP8X stores canvas width-1 and height-1 as 24-bit little-endian values at
            // offsets 24 and 27.
            width = ImageHeads.le24(head, 24) + 1;
            height = ImageHeads.le24(head, 27) + 1;
        }
        checked = width > 0 && height > 0;
        return checked;
    }

    /**
     * True for a JPEG with an APP1 Exif segment.
     */
    public boolean checkExifMetadata() {
        // Only a head that starts with the JPEG marker FF D8 is scanned. A null head (before
        // setInput) or any other format, WebP included, reports no EXIF.
        if (head == null || head.length < 4 || (head[0] & 0xff) != 0xff || (head[1] & 0xff) != 0xd8) {
            return false;
        }
        int i = 2;
        // Walks the marker segments. Each FF xx marker is followed by a big-endian length that
        // counts its own two bytes but not the marker, hence i += 2 + length: FF E0 00 10 at 2
        // moves on to 20. The walk stops at a byte that isn't FF, near the end of the head, or at
        // start-of-scan DA.
        while (i + 10 < head.length && (head[i] & 0xff) == 0xff) {
            int marker = head[i + 1] & 0xff;
            int length = ((head[i + 2] & 0xff) << 8) | (head[i + 3] & 0xff);
            if (marker == 0xe1 && ImageHeads.startsWith(head, i + 4, "Exif")) {
                return true;
            }
            if (marker == 0xda) {
                break;
            }
            i += 2 + length;
        }
        return false;
    }

    public int getWidth() {
        return webp ? width : imageInfo.getWidth();
    }

    public int getHeight() {
        return webp ? height : imageInfo.getHeight();
    }

    public boolean allowed() {
        if (webp) {
            // WebP is allowed only after a successful check and when the engine version test
            // passes for 7.4; a null engineVersion refuses it.
            return checked && engineVersion != null && engineVersion.isVersionAtLeast(null, 7.4f);
        }
        return checked;
    }
}
