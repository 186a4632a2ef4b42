/*
 * Read-only contract for one sort key. SortDescriptionBase supplies direction, null placement and
 * the expression. Each subclass fixes getType and overrides only the extra getters its kind uses;
 * the rest stay false or null.
 */
package com.lanrarix.template.analysis.sorting;

import java.io.Serializable;

/**
 * One sort key of a repeating section (a :sort, :sortStr, :sortNum or :sortDate directive).
 */
public interface SortDescription extends Serializable {

	/**
	 * How the values are compared.
	 */
	enum Type {
		/**
		 * Implemented by SortDescriptionAlphaNum, SortDescriptionString, SortDescriptionNumber and
		 * SortDescriptionDate respectively.
		 */
		ALPHANUM, STRING, NUMBER, DATE
	}

	Type getType();

	/**
	 * The field or expression whose value is sorted on.
	 */
	String getSortByExpression();

	boolean isAscending();

	/**
	 * True places null values before all others, false places them after.
	 */
	boolean isNullsFirst();

	/**
	 * Only the alphanumeric and string kinds can return true; the others inherit false.
	 */
	boolean isCaseSensitive();

	/**
	 * For date sorts, the input format of the values (null otherwise or when not given).
	 */
	String getDateInputFormat();

	/**
	 * For date sorts, the locale of the values.
	 */
	String getDateInputLocale();

	/**
	 * For date sorts, the fourth argument: whether the input format is read leniently (localized).
	 */
	String getDateInputFormatLocalized();
}
