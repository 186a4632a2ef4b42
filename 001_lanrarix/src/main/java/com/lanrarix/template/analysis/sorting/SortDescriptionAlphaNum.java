/*
 * Alphanumeric sort key. It adds only the case-sensitivity flag to the base data and reports
 * ALPHANUM.
 */
package com.lanrarix.template.analysis.sorting;

/**
 * A sort key compared in natural order: text compared with runs of digits taken as numbers.
 */
public class SortDescriptionAlphaNum extends SortDescriptionBase {

	/**
	 * Set once in the constructor; it overrides the base's fixed false.
	 */
	private final boolean caseSensitive;

	public SortDescriptionAlphaNum(boolean ascending, boolean nullsFirst, boolean caseSensitive, String sortByExpression) {
		super(ascending, nullsFirst, sortByExpression);
		this.caseSensitive = caseSensitive;
	}

	public Type getType() {
		return Type.ALPHANUM;
	}

	@Override
	public boolean isCaseSensitive() {
		return caseSensitive;
	}
}
