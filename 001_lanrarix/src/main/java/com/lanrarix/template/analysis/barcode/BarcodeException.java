/*
 * Checked exception for barcode problems; it may carry a list of hints for fixing the template.
 */
package com.lanrarix.template.analysis.barcode;

/**
 * A barcode field or value is not usable; carries suggestions for the template author.
 */
public class BarcodeException extends Exception {

	private final String[] suggestions;

	public BarcodeException(String message) {
		// Without suggestions the array is null, so callers must check for null before using it.
		this(message, null);
	}

	public BarcodeException(String message, String[] suggestions) {
		super(message);
		this.suggestions = suggestions;
	}

	public String[] getSuggestions() {
		return suggestions;
	}
}
