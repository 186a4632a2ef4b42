/*
 * Date sort key. It stores format, locale and the lenient flag as given strings, without parsing
 * or checking them, and reports DATE.
 */
package com.lanrarix.template.analysis.sorting;

/**
 * A sort key compared as dates, read with the given format and locale. The fourth argument
 * (whether the format is read leniently) is also what the sample data calls the localized flag.
 */
public class SortDescriptionDate extends SortDescriptionBase {

	private final String dateInputFormat;
	private final String dateInputLocale;
	/**
	 * Kept as text; it is the value getDateInputFormatLocalized returns.
	 */
	private final String lenient;

	public SortDescriptionDate(boolean ascending, boolean nullsFirst, String sortByExpression, String dateInputFormat, String dateInputLocale, String lenient) {
		super(ascending, nullsFirst, sortByExpression);
		this.dateInputFormat = dateInputFormat;
		this.dateInputLocale = dateInputLocale;
		this.lenient = lenient;
	}

	public Type getType() {
		return Type.DATE;
	}

	@Override
	public String getDateInputFormat() {
		return dateInputFormat;
	}

	@Override
	public String getDateInputLocale() {
		return dateInputLocale;
	}

	@Override
	public String getDateInputFormatLocalized() {
		// Returns the lenient argument under the interface's localized name.
		return lenient;
	}
}
