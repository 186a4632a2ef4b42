package com.lanrarix.util.image;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads Windows metafiles, WMF (placeable) and EMF, given as images (the size at 96 pixels an inch), and hands other images on.
 */
public class MetafileImageInfo implements ImageInfoProvider {

	private static final int HEAD = 64 * 1024;

	private final ImageInfoProvider delegate;
	private byte[] head;
	private boolean own;
	private int width;
	private int height;

	public MetafileImageInfo(ImageInfoProvider delegate) {
		this.delegate = delegate;
	}

	public void setInput(InputStream in) throws IOException {
		BufferedInputStream b = new BufferedInputStream(in, HEAD);
		head = ImageHeads.read(b, HEAD);
		own = (head.length > 14 && ImageHeads.le32(head, 0) == 0x9ac6cdd7) || (head.length > 44 && ImageHeads.le32(head, 0) == 1 && ImageHeads.startsWith(head, 40, " EMF"));
		width = 0;
		height = 0;
		if (!own) {
			delegate.setInput(b);
		}
	}

	public boolean check() throws IOException {
		if (!own) {
			return delegate.check();
		}
		if (ImageHeads.le32(head, 0) == 1) {
			// EMF frame, in hundredths of a millimetre
			width = (int) Math.round((ImageHeads.le32(head, 32) - ImageHeads.le32(head, 24)) * 96 / 2540.0);
			height = (int) Math.round((ImageHeads.le32(head, 36) - ImageHeads.le32(head, 28)) * 96 / 2540.0);
		} else {
			// placeable WMF bounding box, in units per inch
			int inch = ImageHeads.le16(head, 14);
			if (inch > 0) {
				width = (int) Math.round(((short) ImageHeads.le16(head, 10) - (short) ImageHeads.le16(head, 6)) * 96.0 / inch);
				height = (int) Math.round(((short) ImageHeads.le16(head, 12) - (short) ImageHeads.le16(head, 8)) * 96.0 / inch);
			}
		}
		return width > 0 && height > 0;
	}

	public boolean checkExifMetadata() throws IOException {
		return own ? false : delegate.checkExifMetadata();
	}

	public int getWidth() {
		return own ? width : delegate.getWidth();
	}

	public int getHeight() {
		return own ? height : delegate.getHeight();
	}

	public boolean allowed() {
		return own ? width > 0 && height > 0 : delegate.allowed();
	}
}
