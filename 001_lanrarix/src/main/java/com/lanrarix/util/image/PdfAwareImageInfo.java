package com.lanrarix.util.image;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads PDF documents given as images (the size of the first page box, in points), and hands other images on.
 */
public class PdfAwareImageInfo implements ImageInfoProvider {

	private static final int HEAD = 64 * 1024;
	private static final String NUMBER = "\\s*(-?[0-9.]+)";
	private static final Pattern MEDIA_BOX = Pattern.compile("/MediaBox\\s*\\[" + NUMBER + NUMBER + NUMBER + NUMBER);

	private final ImageInfoProvider delegate;
	private byte[] head;
	private boolean own;
	private int width;
	private int height;

	public PdfAwareImageInfo(ImageInfoProvider delegate) {
		this.delegate = delegate;
	}

	public void setInput(InputStream in) throws IOException {
		BufferedInputStream b = new BufferedInputStream(in, HEAD);
		head = ImageHeads.read(b, HEAD);
		own = ImageHeads.startsWith(head, 0, "%PDF");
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
		Matcher m = MEDIA_BOX.matcher(ImageHeads.text(head));
		if (m.find()) {
			width = (int) Math.round(Double.parseDouble(m.group(3)) - Double.parseDouble(m.group(1)));
			height = (int) Math.round(Double.parseDouble(m.group(4)) - Double.parseDouble(m.group(2)));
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
