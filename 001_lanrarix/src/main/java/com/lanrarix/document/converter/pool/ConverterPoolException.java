package com.lanrarix.document.converter.pool;

/**
 * Placeholder for the conversion step (step 3): the template store only passes it on.
 */
public class ConverterPoolException extends Exception {

	private static final long serialVersionUID = 1L;
}
