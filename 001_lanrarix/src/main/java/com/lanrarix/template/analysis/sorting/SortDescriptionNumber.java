/*
 * Numeric sort key that adds nothing to the base and reports NUMBER.
 */
package com.lanrarix.template.analysis.sorting;

/**
 * A sort key compared as numbers.
 */
public class SortDescriptionNumber extends SortDescriptionBase {

	public SortDescriptionNumber(boolean ascending, boolean nullsFirst, String sortByExpression) {
		super(ascending, nullsFirst, sortByExpression);
	}

	public Type getType() {
		return Type.NUMBER;
	}
}
