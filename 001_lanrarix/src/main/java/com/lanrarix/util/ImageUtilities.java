/*
 * Corrects a JPEG's orientation: it reads the EXIF orientation tag straight from the file's
 * segment headers, builds an affine transform for the tagged flip or rotation, redraws the image
 * into a new RGB buffer and overwrites the file with ImageIO. readOrientation and read parse the
 * raw bytes, and toRgb prepares the source for the transform op. Any IO or runtime failure on the
 * way surfaces as ExifOrientationApplicationException.
 */
package com.lanrarix.util;

import com.lanrarix.util.image.ExifOrientationApplicationException;
import com.lanrarix.util.image.ImageInfoProvider;

import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/**
 * Helpers for images.
 */
public class ImageUtilities {

    private ImageUtilities() {
    }

    /**
     * Turns a JPEG image so that it shows as its EXIF orientation says, and drops
     * the orientation (the file is rewritten without EXIF metadata).
     *
     * @param info the image's info, checked
     * @param image the JPEG file, rewritten in place
     * @return whether the image was turned; false when it needs no turning
     */
    public static boolean applyExifOrientation(ImageInfoProvider info, File image)
            throws ExifOrientationApplicationException {
        try {
            int orientation;
            // The file is read twice: first as raw bytes for the tag, with the stream closed in
            // the finally block, then again by ImageIO for the pixels.
            InputStream in = new FileInputStream(image);
            try {
                orientation = readOrientation(new DataInputStream(in));
            } finally {
                FileUtilities.close(in);
            }
            // Values 2 to 8 are the EXIF orientations that need a flip or a turn; 1 (normal), 0
            // (no tag) and any other value leave the file untouched.
            if (orientation < 2 || orientation > 8) {
                return false;
            }
            BufferedImage source = ImageIO.read(image);
            if (source == null) {
                throw new IOException("Unreadable image");
            }
            int w = source.getWidth();
            int h = source.getHeight();
            AffineTransform t = new AffineTransform();
            // Each call is concatenated onto the transform, so the last call applies to a point
            // first; case 6, for example, maps (x, y) to (h - y, x), so a w-by-h image fills an
            // h-by-w target.
            switch (orientation) {
            case 2: t.scale(-1, 1); t.translate(-w, 0); break;
            case 3: t.translate(w, h); t.rotate(Math.PI); break;
            case 4: t.scale(1, -1); t.translate(0, -h); break;
            case 5: t.rotate(-Math.PI / 2); t.scale(-1, 1); break;
            case 6: t.translate(h, 0); t.rotate(Math.PI / 2); break;
            case 7: t.scale(-1, 1); t.translate(-h, 0); t.translate(0, w); t.rotate(3 * Math.PI / 2); break;
            default: t.translate(0, w); t.rotate(3 * Math.PI / 2); break;
            }
            // Orientations 5 to 8 swap the axes, so the target is h wide and w high.
            boolean swap = orientation >= 5;
            BufferedImage target = new BufferedImage(swap ? h : w, swap ? w : h, BufferedImage.TYPE_INT_RGB);
            // toRgb first turns the source into INT_RGB, so the op always works between two images
            // of the same type, using bicubic interpolation.
            new AffineTransformOp(t, AffineTransformOp.TYPE_BICUBIC).filter(toRgb(source), target);
            // ImageIO.write returns false when it finds no writer for the format; this is turned
            // into an IOException so the caller sees a failure.
            if (!ImageIO.write(target, "jpg", image)) {
                throw new IOException("No JPEG writer");
            }
            return true;
        } catch (IOException | RuntimeException e) {
            throw new ExifOrientationApplicationException("Unable to apply the EXIF orientation: " + e.getMessage(), e);
        }
    }

    /**
     * Returns the source unchanged when it is already INT_RGB; otherwise it draws the source onto
     * a new INT_RGB image of the same size.
     */
    private static BufferedImage toRgb(BufferedImage source) {
        if (source.getType() == BufferedImage.TYPE_INT_RGB) {
            return source;
        }
        BufferedImage rgb = new BufferedImage(source.getWidth(), source.getHeight(), BufferedImage.TYPE_INT_RGB);
        rgb.getGraphics().drawImage(source, 0, 0, null);
        return rgb;
    }

    /** The orientation tag (274) of a JPEG's EXIF segment, or 0 when there is none. */
    private static int readOrientation(DataInputStream in) throws IOException {
        // A JPEG opens with the SOI marker 0xFFD8; any other start means no orientation is read.
        if (in.readUnsignedShort() != 0xffd8) {
            return 0;
        }
        while (true) {
            int marker = in.readUnsignedShort();
            // The segment length field counts its own two bytes, so 2 is taken off to get the
            // payload size.
            int length = in.readUnsignedShort() - 2;
            // The start-of-scan marker 0xFFDA ends the headers, and a value whose high byte isn't
            // 0xFF means the stream isn't at a marker; both end the search with 0.
            if (marker == 0xffda || (marker & 0xff00) != 0xff00) {
                return 0;
            }
            byte[] segment = new byte[length];
            in.readFully(segment);
            // An APP1 segment (0xFFE1) whose payload starts with "Exif" holds the TIFF header at
            // offset 6, after "Exif" and two padding bytes; any other segment is skipped by
            // reading it fully.
            if (marker == 0xffe1 && length > 14 && new String(segment, 0, 4, "ISO-8859-1").equals("Exif")) {
                // The TIFF byte-order mark is "II" for little-endian and "MM" for big-endian.
                boolean little = segment[6] == 'I';
                // Offset 10 holds the first IFD's offset, which counts from the TIFF header, hence
                // the added 6.
                int ifd = 6 + read(segment, 10, 4, little);
                int entries = read(segment, ifd, 2, little);
                for (int i = 0; i < entries; i++) {
                    // Each IFD entry is 12 bytes: tag (2), type (2), count (4), then the value; a
                    // SHORT value such as the orientation sits in the first two value bytes, at
                    // entry + 8.
                    int entry = ifd + 2 + i * 12;
                    if (read(segment, entry, 2, little) == 274) {
                        return read(segment, entry + 8, 2, little);
                    }
                }
                // Only the first IFD of the first EXIF segment is searched.
                return 0;
            }
        }
    }

    /**
     * Builds count bytes into an int in the given byte order: for the bytes 01 02, big-endian
     * gives 0x0102 = 258 and little-endian gives 0x0201 = 513.
     */
    private static int read(byte[] b, int offset, int count, boolean little) {
        int value = 0;
        for (int i = 0; i < count; i++) {
            int v = b[offset + (little ? count - 1 - i : i)] & 0xff;
            value = (value << 8) | v;
        }
        return value;
    }
}
