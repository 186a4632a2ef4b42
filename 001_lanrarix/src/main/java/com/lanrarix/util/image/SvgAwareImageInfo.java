package com.lanrarix.util.image;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads SVG images (the width and height given, else the view box), and hands other images on.
 */
public class SvgAwareImageInfo implements ImageInfoProvider {

	private static final int HEAD = 64 * 1024;
	private static final String NUMBER = "[\\s,]*(-?[0-9.]+)";
	private static final Pattern VIEW_BOX = Pattern.compile("viewBox\\s*=\\s*[\"']" + NUMBER + NUMBER + NUMBER + NUMBER);

	private final ImageInfoProvider delegate;
	private byte[] head;
	private boolean own;
	private int width;
	private int height;

	public SvgAwareImageInfo(ImageInfoProvider delegate) {
		this.delegate = delegate;
	}

	public void setInput(InputStream in) throws IOException {
		BufferedInputStream b = new BufferedInputStream(in, HEAD);
		head = ImageHeads.read(b, HEAD);
		own = ImageHeads.text(head).contains("<svg");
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
		String svg = ImageHeads.text(head);
		svg = svg.substring(svg.indexOf("<svg"));
		svg = svg.substring(0, svg.indexOf(">") == -1 ? svg.length() : svg.indexOf(">"));
		width = length(svg, "width");
		height = length(svg, "height");
		Matcher m = VIEW_BOX.matcher(svg);
		if ((width <= 0 || height <= 0) && m.find()) {
			width = (int) Math.round(Double.parseDouble(m.group(3)));
			height = (int) Math.round(Double.parseDouble(m.group(4)));
		}
		return width > 0 && height > 0;
	}

	/** A length attribute in pixels; units other than px and plain numbers are not read. */
	private static int length(String svg, String attribute) {
		Matcher m = Pattern.compile("\\s" + attribute + "\\s*=\\s*[\"']([0-9.]+)(px)?[\"']").matcher(svg);
		return m.find() ? (int) Math.round(Double.parseDouble(m.group(1))) : 0;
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
