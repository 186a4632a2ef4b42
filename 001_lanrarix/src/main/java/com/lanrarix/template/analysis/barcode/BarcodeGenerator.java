package com.lanrarix.template.analysis.barcode;

import java.io.InputStream;

/**
 * Draws a barcode as an image.
 */
public interface BarcodeGenerator {

	/**
	 * @return the barcode of the info's data, drawn as set out by its settings, as a PNG image
	 */
	InputStream generate(BarcodeInfo info) throws BarcodeException;
}
