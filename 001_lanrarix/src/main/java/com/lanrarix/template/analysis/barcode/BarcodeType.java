/*
 * Fixed set of barcode types, each registered by name as it is built, so that forName and getNames
 * can find it. Each type also records the longest value it can hold. Two types are equal when
 * their names are equal.
 */
package com.lanrarix.template.analysis.barcode;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The kinds of barcode a field may ask for, with the longest value each can hold.
 */
public class BarcodeType implements Serializable {

	/**
	 * Must be declared before the constants. Static fields are set up in order, so the
	 * constructors need the map to exist already, or put would throw.
	 */
	private static final Map<String, BarcodeType> TYPES = new LinkedHashMap<String, BarcodeType>();

	public static final BarcodeType CODE39 = new BarcodeType("code39", 80);
	public static final BarcodeType CODE128 = new BarcodeType("code128", 80);
	public static final BarcodeType EAN13 = new BarcodeType("ean13", 13);
	public static final BarcodeType EAN8 = new BarcodeType("ean8", 8);
	public static final BarcodeType UPCA = new BarcodeType("upca", 12);
	public static final BarcodeType ITF = new BarcodeType("itf", 80);
	public static final BarcodeType CODABAR = new BarcodeType("codabar", 80);
	public static final BarcodeType PDF417 = new BarcodeType("pdf417", 1000);
	public static final BarcodeType DATAMATRIX = new BarcodeType("datamatrix", 1500);
	public static final BarcodeType QR_CODE = new BarcodeType("qrcode", 2000);

	private final String name;
	private final int maxDataLen;

	private BarcodeType(String name, int maxDataLen) {
		this.name = name;
		this.maxDataLen = maxDataLen;
		// Registers the type, so the registry order is the declaration order and qrcode comes
		// last.
		TYPES.put(name, this);
	}

	/**
	 * The type of that name (any case), or null.
	 */
	public static BarcodeType forName(String name) {
		// Names are trimmed and lower-cased before the lookup, so " Code128" finds code128.
		return name == null ? null : TYPES.get(name.trim().toLowerCase());
	}

	public static String[] getNames() {
		return TYPES.keySet().toArray(new String[TYPES.size()]);
	}

	public String getName() {
		return name;
	}

	public int getMaxDataLen() {
		return maxDataLen;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof BarcodeType && ((BarcodeType) obj).name.equals(name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	@Override
	public String toString() {
		return name;
	}
}
