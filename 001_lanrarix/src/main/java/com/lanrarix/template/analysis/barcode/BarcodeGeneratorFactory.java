/*
 * Maps barcode type names to ZXing formats and hands out a generator for each supported type. A
 * generator encodes the data into a ZXing bit matrix, scales it into a black-and-white image,
 * rotates it and returns the PNG bytes as an in-memory stream. Linear barcodes are encoded as a
 * single row and stretched to the requested height. Two-dimensional codes (QR, Data Matrix,
 * PDF417) are scaled in both directions by the module size.
 */
package com.lanrarix.template.analysis.barcode;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

/**
 * Hands out the generator for a barcode type. The settings read are: module
 * (pixels a bar unit, default 2), height (pixels of a linear barcode, default
 * 60), quiet or margin (units of space around it), ec (QR error correction:
 * L, M, Q or H) and orientation (0, 90, 180 or 270 degrees).
 */
public class BarcodeGeneratorFactory {

	/**
	 * Only the types listed here get a generator; any other type name makes getGenerator return
	 * null.
	 */
	private static final Map<String, BarcodeFormat> FORMATS = new HashMap<String, BarcodeFormat>();

	static {
		FORMATS.put(BarcodeType.CODE39.getName(), BarcodeFormat.CODE_39);
		FORMATS.put(BarcodeType.CODE128.getName(), BarcodeFormat.CODE_128);
		FORMATS.put(BarcodeType.EAN13.getName(), BarcodeFormat.EAN_13);
		FORMATS.put(BarcodeType.EAN8.getName(), BarcodeFormat.EAN_8);
		FORMATS.put(BarcodeType.UPCA.getName(), BarcodeFormat.UPC_A);
		FORMATS.put(BarcodeType.ITF.getName(), BarcodeFormat.ITF);
		FORMATS.put(BarcodeType.CODABAR.getName(), BarcodeFormat.CODABAR);
		FORMATS.put(BarcodeType.PDF417.getName(), BarcodeFormat.PDF_417);
		FORMATS.put(BarcodeType.DATAMATRIX.getName(), BarcodeFormat.DATA_MATRIX);
		FORMATS.put(BarcodeType.QR_CODE.getName(), BarcodeFormat.QR_CODE);
	}

	private BarcodeGeneratorFactory() {
	}

	/**
	 * @return the generator, or null for a type with none
	 */
	public static BarcodeGenerator getGenerator(BarcodeType type) {
		// A null type and an unknown name are treated alike: no format is found, so there is no
		// generator.
		final BarcodeFormat format = type == null ? null : FORMATS.get(type.getName());
		if (format == null) {
			return null;
		}
		// A new stateless generator is made on every call, and it keeps the chosen format for
		// draw.
		return new BarcodeGenerator() {
			public InputStream generate(BarcodeInfo info) throws BarcodeException {
				return draw(format, info);
			}
		};
	}

	private static InputStream draw(BarcodeFormat format, BarcodeInfo info) throws BarcodeException {
		// Empty data is rejected before encoding, so callers get a BarcodeException rather than a
		// writer error.
		if (info.getData() == null || info.getData().length() == 0) {
			throw new BarcodeException("No data for the barcode");
		}
		// Every format apart from the three two-dimensional ones is treated as linear.
		boolean linear = format != BarcodeFormat.QR_CODE && format != BarcodeFormat.DATA_MATRIX
				&& format != BarcodeFormat.PDF_417;
		// A module of zero or less is raised to 1, so the image is never zero pixels wide.
		int module = Math.max(1, info.getIntSetting("module", 2));
		Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
		// The "quiet" setting wins over "margin", which wins over the default of 10 units for
		// linear codes or 4 for 2D codes. The margin is in matrix units, before scaling by the
		// module.
		hints.put(EncodeHintType.MARGIN, info.getIntSetting("quiet", info.getIntSetting("margin", linear ? 10 : 4)));
		if (format == BarcodeFormat.QR_CODE) {
			try {
				// The "ec" value is trimmed and upper-cased, so " q " is read as Q. A value that
				// names no level turns the valueOf failure into a BarcodeException with the
				// allowed letters.
				hints.put(EncodeHintType.ERROR_CORRECTION,
						ErrorCorrectionLevel.valueOf(info.getSetting("ec", "M").trim().toUpperCase()));
			} catch (IllegalArgumentException e) {
				throw new BarcodeException("Unknown error correction \"" + info.getSetting("ec", "") + "\"",
						new String[] { "Use one of: L, M, Q, H" });
			}
		}
		BitMatrix matrix;
		try {
			// A width of 0 asks the writer for its smallest size. A height of 1 makes a linear
			// code a single row of bars, which is stretched later.
			matrix = new MultiFormatWriter().encode(info.getData(), format, 0, linear ? 1 : 0, hints);
		} catch (WriterException | IllegalArgumentException e) {
			throw new BarcodeException("Cannot make a " + info.getType() + " barcode of \"" + info.getData() + "\": "
					+ e.getMessage(), new String[] { "Check the data suits the barcode type" });
		}
		// A linear code takes its pixel height from the "height" setting (at least 1, default 60).
		// A 2D code uses its row count times the module.
		int height = linear ? Math.max(1, info.getIntSetting("height", 60)) : matrix.getHeight() * module;
		BufferedImage image = new BufferedImage(matrix.getWidth() * module, height, BufferedImage.TYPE_BYTE_BINARY);
		for (int x = 0; x < image.getWidth(); x++) {
			for (int y = 0; y < height; y++) {
				// Each block of module pixels reads one matrix cell; a linear code always reads
				// row 0. For example, with module 2 pixel x=5 reads column 2.
				boolean black = matrix.get(x / module, linear ? 0 : y / module);
				image.setRGB(x, y, black ? 0xff000000 : 0xffffffff);
			}
		}
		// Rotation happens after drawing, so width and height trade places for 90 and 270 degrees.
		image = rotate(image, info.getIntSetting("orientation", 0));
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "png", png);
		} catch (IOException e) {
			throw new BarcodeException("Cannot draw the barcode: " + e.getMessage());
		}
		return new ByteArrayInputStream(png.toByteArray());
	}

	private static BufferedImage rotate(BufferedImage image, int degrees) {
		// The angle is turned into 0 to 3 quarter turns, and non-multiples of 90 are cut toward
		// zero. For example 270 gives 3, -90 gives ((-1)%4+4)%4 = 3, 450 gives 1 and 100 gives 1.
		int turns = ((degrees / 90) % 4 + 4) % 4;
		for (int t = 0; t < turns; t++) {
			BufferedImage turned = new BufferedImage(image.getHeight(), image.getWidth(), image.getType());
			for (int x = 0; x < image.getWidth(); x++) {
				for (int y = 0; y < image.getHeight(); y++) {
					// Each turn is clockwise in image coordinates: pixel (x, y) goes to
					// (height-1-y, x) in the new image.
					turned.setRGB(image.getHeight() - 1 - y, x, image.getRGB(x, y));
				}
			}
			image = turned;
		}
		return image;
	}
}
