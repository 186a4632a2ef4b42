/*
 * Handles empty values itself and leaves the typed comparison of two non-empty values to
 * subclasses, reversing their result for a descending sort.
 */
package com.lanrarix.template.population.openoffice.sort;

/**
 * Orders the values of one sort key of a repeating section. An empty value
 * is no value: it goes first or last as the sort says, whatever the direction.
 */
public abstract class RepeatingSectionSortComparator {

	private final boolean ascending;
	private final boolean nullsFirst;

	protected RepeatingSectionSortComparator(boolean ascending, boolean nullsFirst) {
		this.ascending = ascending;
		this.nullsFirst = nullsFirst;
	}

	public int compare(String s1, String s2) {
		boolean null1 = s1 == null || s1.length() == 0;
		boolean null2 = s2 == null || s2.length() == 0;
		if (null1 || null2) {
			if (null1 && null2) {
				return 0;
			}
			// With nulls first and only s1 empty, -1 times 1 gives -1, so s1 sorts first; with
			// nulls last it gives 1. The direction of the sort plays no part here.
			return (null1 ? -1 : 1) * (nullsFirst ? 1 : -1);
		}
		int result = compareValues(s1, s2);
		return ascending ? result : -result;
	}

	/**
	 * Compares two values in ascending order.
	 *
	 * @throws IllegalArgumentException when a value cannot be read as the sort's type
	 */
	protected abstract int compareValues(String s1, String s2);
}
