/*
 * Serializable holder of per-image details. The images array is set after construction and stays
 * null until setImages is called.
 */
package com.lanrarix.template.analysis;

import java.io.Serializable;

/**
 * The pictures held in a template file, with their sizes.
 */
public class ImageAnalysis implements Serializable {

	private ImageDetail[] images;

	public ImageAnalysis() {
	}

	/**
	 * Keeps the caller's array reference without copying it.
	 */
	public void setImages(ImageDetail[] images) {
		this.images = images;
	}

	/**
	 * One picture: its entry name, byte size, pixel size and colour depth.
	 */
	public static class ImageDetail implements Serializable {
		private final String name;
		private final long size;
		private final int width;
		private final int height;
		private final int bitsPerPixel;

		/**
		 * Values are stored exactly as given, with no range checks.
		 */
		public ImageDetail(String name, long size, int width, int height, int bitsPerPixel) {
			this.name = name;
			this.size = size;
			this.width = width;
			this.height = height;
			this.bitsPerPixel = bitsPerPixel;
		}
	}
}
