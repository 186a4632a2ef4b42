/*
 * Immutable base for every sort kind. It stores the three values common to all kinds and answers
 * the kind-specific getters with false or null. Subclasses supply getType and override the getters
 * they need.
 */
package com.lanrarix.template.analysis.sorting;

/**
 * What every sort key has: its direction, where nulls go and the expression sorted on.
 */
public abstract class SortDescriptionBase implements SortDescription {

	private final boolean ascending;
	private final boolean nullsFirst;
	private final String sortByExpression;

	protected SortDescriptionBase(boolean ascending, boolean nullsFirst, String sortByExpression) {
		this.ascending = ascending;
		this.nullsFirst = nullsFirst;
		this.sortByExpression = sortByExpression;
	}

	public boolean isAscending() {
		return ascending;
	}

	public boolean isNullsFirst() {
		return nullsFirst;
	}

	public String getSortByExpression() {
		return sortByExpression;
	}

	/**
	 * False unless a subclass overrides it, as the string and alphanumeric kinds do.
	 */
	public boolean isCaseSensitive() {
		return false;
	}

	/**
	 * Null for every kind except dates.
	 */
	public String getDateInputFormat() {
		return null;
	}

	public String getDateInputLocale() {
		return null;
	}

	public String getDateInputFormatLocalized() {
		return null;
	}

	@Override
	public String toString() {
		// For example, a descending number sort on price with nulls last prints
		// "NUMBER(DESC,NULLS_LAST,price)". Case sensitivity and the date settings are not shown.
		return getType() + "(" + (ascending ? "ASC" : "DESC") + "," + (nullsFirst ? "NULLS_FIRST" : "NULLS_LAST") + "," + sortByExpression + ")";
	}
}
