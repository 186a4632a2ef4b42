/*
 * Holds a barcode's type and settings, and at population time the data to encode. The settings map
 * is never null, so the string and int lookups can read it directly.
 */
package com.lanrarix.template.analysis.barcode;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A barcode's type and settings (dpi, orientation and so on), and, at population time, the value
 * to encode.
 */
public class BarcodeInfo implements Serializable {

	private final BarcodeType type;
	private final Map<String, String> settings;
	private final String data;

	public BarcodeInfo(BarcodeType type, Map<String, String> settings, String data) {
		this.type = type;
		// A null map is replaced by an empty one, so getSetting never has to test for null.
		this.settings = settings == null ? new LinkedHashMap<String, String>() : settings;
		this.data = data;
	}

	public static boolean isBarcode(BarcodeInfo info) {
		// Counts any typed info as a barcode except a QR code, which isBarcode and isQRCode keep
		// apart.
		return info != null && info.type != null && !BarcodeType.QR_CODE.equals(info.type);
	}

	public static boolean isQRCode(BarcodeInfo info) {
		return info != null && BarcodeType.QR_CODE.equals(info.type);
	}

	public BarcodeType getType() {
		return type;
	}

	public Map<String, String> getSettings() {
		return settings;
	}

	/**
	 * The named setting, or the default when not given.
	 */
	public String getSetting(String key, String defaultValue) {
		String v = settings.get(key);
		return v == null ? defaultValue : v;
	}

	public int getIntSetting(String key, int defaultValue) {
		try {
			// A missing key falls back to the default, which is formatted and parsed back. A value
			// that is not a number also gives the default. For example " 90 " gives 90 and
			// "ninety" gives the default.
			return Integer.parseInt(getSetting(key, String.valueOf(defaultValue)).trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public String getData() {
		return data;
	}
}
