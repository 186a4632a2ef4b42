/*
 * Identifies PNG, GIF, JPEG and BMP from their first two bytes and reads width, height and bits
 * per pixel from the header that follows, without decoding pixels. setInput, from a stream or a
 * random-access file, must come first. check then reads forward from the current position after
 * clearing every result. The getters report what the last check found. allowed is true once a
 * format was set, which for PNG and BMP happens before the size test.
 */
package com.lanrarix.util.thirdparty;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import com.lanrarix.util.image.ImageInfoProvider;

/**
 * Reads the size and colour depth of an image from its header: PNG, GIF, JPEG and BMP.
 */
public class ImageInfo implements ImageInfoProvider {

    public static final int FORMAT_JPEG = 0;
    public static final int FORMAT_GIF = 1;
    public static final int FORMAT_PNG = 2;
    public static final int FORMAT_BMP = 3;

    private DataInput in;
    private int format = -1;
    private int width;
    private int height;
    private int bitsPerPixel;
    private boolean determineImageNumber;
    private boolean exif;

    public ImageInfo() {
    }

    public void setInput(RandomAccessFile file) {
        this.in = file;
    }

    @Override
    public void setInput(InputStream stream) {
        // A stream that already implements DataInput is used as is; otherwise it is wrapped.
        // Either way the multi-byte reads of DataInput are big-endian.
        this.in = stream instanceof DataInput ? (DataInput) stream : new DataInputStream(stream);
    }

    /**
     * Whether to count the images of a file that may hold several (kept for callers; the formats
     * read here are taken as one image).
     */
    public void setDetermineImageNumber(boolean determineImageNumber) {
        this.determineImageNumber = determineImageNumber;
    }

    /**
     * Reads the header. Returns true when the format is known and the header was read.
     */
    @Override
    public boolean check() {
        // Every result is cleared first, so a failed check never reports the previous image's
        // values; only the JPEG walk sets exif.
        exif = false;
        format = -1;
        width = 0;
        height = 0;
        bitsPerPixel = 0;
        if (in == null) {
            return false;
        }
        try {
            int b1 = in.readUnsignedByte();
            int b2 = in.readUnsignedByte();
            // Two bytes pick the parser: 89 'P' for PNG, "GI" for GIF, FF D8 for JPEG, "BM" for
            // BMP. Each parser continues right after those two bytes.
            if (b1 == 0x89 && b2 == 'P') {
                return checkPng();
            } else if (b1 == 'G' && b2 == 'I') {
                return checkGif();
            } else if (b1 == 0xFF && b2 == 0xD8) {
                return checkJpeg();
            } else if (b1 == 'B' && b2 == 'M') {
                return checkBmp();
            }
            return false;
        } catch (IOException e) {
            // A short or truncated stream ends in EOFException, which is reported as false rather
            // than thrown.
            return false;
        }
    }

    private boolean checkPng() throws IOException {
        byte[] sig = new byte[6];
        in.readFully(sig);
        // Of the remaining six signature bytes only "NG" is compared; the first chunk must then be
        // IHDR.
        if (sig[0] != 'N' || sig[1] != 'G') {
            return false;
        }
        in.readInt(); // chunk length
        byte[] type = new byte[4];
        in.readFully(type);
        if (type[0] != 'I' || type[1] != 'H' || type[2] != 'D' || type[3] != 'R') {
            return false;
        }
        // IHDR holds width and height as big-endian 32-bit values, which readInt reads directly.
        width = in.readInt();
        height = in.readInt();
        int depth = in.readUnsignedByte();
        int colourType = in.readUnsignedByte();
        // Samples per pixel from the colour type: 2 (RGB) is 3, 4 (grey with alpha) is 2, 6 (RGBA)
        // is 4, and any other type is 1. So 8-bit RGBA gives 32 bits per pixel.
        int channels = colourType == 2 ? 3 : colourType == 4 ? 2 : colourType == 6 ? 4 : 1;
        bitsPerPixel = depth * channels;
        format = FORMAT_PNG;
        return width > 0 && height > 0;
    }

    private boolean checkGif() throws IOException {
        byte[] sig = new byte[4];
        in.readFully(sig);
        if (sig[0] != 'F' || sig[1] != '8') {
            return false;
        }
        // GIF's logical screen size is little-endian, unlike DataInput's order, hence the helper.
        width = readLittleShort();
        height = readLittleShort();
        int flags = in.readUnsignedByte();
        // The low three bits of the packed field hold n for a global colour table of 2^(n+1)
        // entries, so n+1 bits per pixel; 7 gives 8.
        bitsPerPixel = (flags & 7) + 1;
        format = FORMAT_GIF;
        // A GIF counts as read even with zero width or height.
        return true;
    }

    private boolean checkJpeg() throws IOException {
        while (true) {
            int marker = in.readUnsignedByte();
            // Each pass reads one segment header; a byte other than FF where a marker should be
            // ends the search with false.
            if (marker != 0xFF) {
                return false;
            }
            int type = in.readUnsignedByte();
            // Repeated FF fill bytes before the marker type are skipped.
            while (type == 0xFF) {
                type = in.readUnsignedByte();
            }
            // The big-endian length counts its own two bytes but not the marker, hence the skip of
            // length - 2 below.
            int length = in.readUnsignedShort();
            // For APP1, the first four payload bytes are compared with "Exif" and taken off the
            // length, so the skip stays aligned with the next marker.
            if (type == 0xE1 && length >= 8) {
                byte[] id = new byte[4];
                in.readFully(id);
                exif |= id[0] == 'E' && id[1] == 'x' && id[2] == 'i' && id[3] == 'f';
                length -= 4;
            }
            // SOF markers C0 to CF carry the frame size, except C4, C8 and CC, which share that
            // range but are not frame headers.
            boolean frame = type >= 0xC0 && type <= 0xCF && type != 0xC4 && type != 0xC8 && type != 0xCC;
            if (frame) {
                // SOF stores precision, then height before width, then the component count; 8-bit
                // precision with 3 components gives 24 bits per pixel.
                int precision = in.readUnsignedByte();
                height = in.readUnsignedShort();
                width = in.readUnsignedShort();
                bitsPerPixel = precision * in.readUnsignedByte();
                format = FORMAT_JPEG;
                return true;
            }
            // At the end of input skipBytes may skip fewer bytes than asked, and the next read
            // then throws, which check turns into false.
            in.skipBytes(length - 2);
        }
    }

    private boolean checkBmp() throws IOException {
        // After "BM", 12 bytes of the file header and the 4-byte info-header size are skipped,
        // which lands on the width at file offset 18.
        in.skipBytes(16);
        width = readLittleInt();
        // A negative height marks a top-down bitmap, so its absolute value is taken.
        height = Math.abs(readLittleInt());
        readLittleShort(); // planes
        bitsPerPixel = readLittleShort();
        format = FORMAT_BMP;
        return width > 0 && height > 0;
    }

    private int readLittleShort() throws IOException {
        int lo = in.readUnsignedByte();
        int hi = in.readUnsignedByte();
        // Bytes are joined low byte first, and readLittleInt joins two such halves: 20 03 00 00
        // gives 800.
        return (hi << 8) | lo;
    }

    private int readLittleInt() throws IOException {
        int lo = readLittleShort();
        int hi = readLittleShort();
        return (hi << 16) | lo;
    }

    /**
     * Whether the image read by check carries EXIF metadata (JPEG only).
     */
    @Override
    public boolean checkExifMetadata() {
        return exif;
    }

    /**
     * True when check recognised the image's format.
     */
    @Override
    public boolean allowed() {
        // format is set only after a header was parsed, so this is true for any recognised image.
        return format >= 0;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    public int getBitsPerPixel() {
        return bitsPerPixel;
    }
}
