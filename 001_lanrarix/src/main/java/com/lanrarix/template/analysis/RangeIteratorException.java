/*
 * Checked exception holding only a message, with no cause.
 */
package com.lanrarix.template.analysis;

/**
 * A range cannot be iterated over the data given.
 */
public class RangeIteratorException extends Exception {

	public RangeIteratorException(String message) {
		super(message);
	}
}
