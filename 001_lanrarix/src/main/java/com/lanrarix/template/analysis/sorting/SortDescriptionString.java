/*
 * Plain text sort key. It adds only the case-sensitivity flag and reports STRING.
 */
package com.lanrarix.template.analysis.sorting;

/**
 * A sort key compared in text order.
 */
public class SortDescriptionString extends SortDescriptionBase {

	/**
	 * Set once in the constructor; it replaces the base's fixed false.
	 */
	private final boolean caseSensitive;

	public SortDescriptionString(boolean ascending, boolean nullsFirst, boolean caseSensitive, String sortByExpression) {
		super(ascending, nullsFirst, sortByExpression);
		this.caseSensitive = caseSensitive;
	}

	public Type getType() {
		return Type.STRING;
	}

	@Override
	public boolean isCaseSensitive() {
		return caseSensitive;
	}
}
