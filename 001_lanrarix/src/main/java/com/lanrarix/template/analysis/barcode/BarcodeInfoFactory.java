/*
 * Parses field text into BarcodeInfo objects. The one-argument generate reads a type name and then
 * settings. The (type, settings) overloads skip the name. The (template, value) overload makes the
 * population-time info: it copies the template's settings and takes its type from the value when
 * the value names one. Settings are checked against a fixed list of keys.
 */
package com.lanrarix.template.analysis.barcode;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds barcode settings from field text such as "code128:dpi=600:orientation=90" (a type, then
 * key=value settings; QR code settings may also be separated by ';').
 */
public class BarcodeInfoFactory {

	public static final String BARCODE_SETTING_SEPARATOR = ":";

	/**
	 * The only keys parseSettings accepts; any other key makes it throw.
	 */
	private static final String[] KNOWN_SETTINGS = { "dpi", "orientation", "height", "width", "module", "quiet", "ec", "margin", "text", "font" };

	private BarcodeInfoFactory() {
	}

	/**
	 * Settings starting with the barcode type.
	 */
	public static BarcodeInfo generate(String settings) throws BarcodeException {
		String text = settings == null ? "" : settings.trim();
		int sep = text.indexOf(BARCODE_SETTING_SEPARATOR);
		// The type name is the text before the first ':', or the whole text when there is none.
		String typeName = sep == -1 ? text : text.substring(0, sep);
		BarcodeType type = BarcodeType.forName(typeName);
		// QR codes are refused on this path. The suggestion drops ", qrcode" from the list of
		// names; this works because qrcode is registered last.
		if (type == null || BarcodeType.QR_CODE.equals(type)) {
			throw new BarcodeException("Unknown barcode type \"" + typeName + "\"",
					new String[] { "Use one of: " + String.join(", ", BarcodeType.getNames()).replace(", qrcode", "") });
		}
		return new BarcodeInfo(type, parseSettings(sep == -1 ? "" : text.substring(sep + 1)), null);
	}

	/**
	 * Settings for a barcode of the given type.
	 */
	public static BarcodeInfo generate(BarcodeType type, String settings) throws BarcodeException {
		if (type == null) {
			throw new BarcodeException("No barcode type given");
		}
		return new BarcodeInfo(type, parseSettings(settings), null);
	}

	/**
	 * Default settings for a barcode of the given type.
	 */
	public static BarcodeInfo generate(BarcodeType type) throws BarcodeException {
		return generate(type, null);
	}

	/**
	 * The template's settings with the value to encode; null when there is no value.
	 */
	public static BarcodeInfo generate(BarcodeInfo template, String value) throws BarcodeException {
		if (value == null) {
			return null;
		}
		BarcodeType type = getBarcodeType(value);
		String data = value;
		if (type != null) {
			// The data is what follows the first ':'. For example "code39:ABC" gives the type
			// code39 and the data "ABC".
			data = value.substring(value.indexOf(BARCODE_SETTING_SEPARATOR) + 1);
		} else if (template != null) {
			// A value with no known type prefix is taken whole as the data, using the template's
			// type.
			type = template.getType();
		}
		if (type == null) {
			throw new BarcodeException("No barcode type for value \"" + value + "\"");
		}
		// The template's settings are copied, so the new info can change its map without touching
		// the template.
		Map<String, String> settings = template == null ? null : new LinkedHashMap<String, String>(template.getSettings());
		return new BarcodeInfo(type, settings, data);
	}

	/**
	 * The type named at the start of a value such as "qrcode:text", or null.
	 */
	public static BarcodeType getBarcodeType(String value) {
		if (value == null) {
			return null;
		}
		int sep = value.indexOf(BARCODE_SETTING_SEPARATOR);
		// A ':' at the very start, no ':' at all, or an unknown name gives null.
		return sep <= 0 ? null : BarcodeType.forName(value.substring(0, sep));
	}

	private static Map<String, String> parseSettings(String settings) throws BarcodeException {
		Map<String, String> map = new LinkedHashMap<String, String>();
		if (settings == null || settings.trim().length() == 0) {
			return map;
		}
		// ':' and ';' both separate settings, and empty pieces such as those from "::" are
		// skipped.
		for (String part : settings.split("[:;]")) {
			String p = part.trim();
			if (p.length() == 0) {
				continue;
			}
			int eq = p.indexOf('=');
			// Rejects a piece with no '=', an empty key ("=5") or an empty value ("dpi=").
			if (eq <= 0 || eq == p.length() - 1) {
				throw new BarcodeException("Barcode setting \"" + p + "\" is not of the form key=value",
						new String[] { "eg. dpi=600", "eg. orientation=90" });
			}
			// Keys are lower-cased and the value is trimmed. When a key appears twice, the later
			// value replaces the earlier one.
			String key = p.substring(0, eq).trim().toLowerCase();
			boolean known = false;
			for (String k : KNOWN_SETTINGS) {
				known |= k.equals(key);
			}
			if (!known) {
				throw new BarcodeException("Unknown barcode setting \"" + key + "\"",
						new String[] { "Use one of: " + String.join(", ", KNOWN_SETTINGS) });
			}
			map.put(key, p.substring(eq + 1).trim());
		}
		return map;
	}
}
