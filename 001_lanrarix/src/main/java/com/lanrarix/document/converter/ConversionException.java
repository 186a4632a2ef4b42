package com.lanrarix.document.converter;

/**
 * Placeholder for the conversion step (step 3): the template store only passes it on.
 */
public class ConversionException extends Exception {

	private static final long serialVersionUID = 1L;
}
