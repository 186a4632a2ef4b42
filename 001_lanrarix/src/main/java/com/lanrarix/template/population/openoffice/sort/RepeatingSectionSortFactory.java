/*
 * Picks a comparator by the sort description's type. Ascending order, empty-value placement and
 * case sensitivity come from the description, and the date options apply to date sorts. Number and
 * date comparators convert each value on every comparison. A value that will not convert throws
 * IllegalArgumentException to the caller of compare.
 */
package com.lanrarix.template.population.openoffice.sort;

import com.lanrarix.template.analysis.sorting.SortDescription;
import com.lanrarix.template.population.render.DateRendererUtil;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Makes the comparator for a sort key: text in natural order (numbers within
 * the text by value), plain text, numbers or dates.
 */
public class RepeatingSectionSortFactory {

	private RepeatingSectionSortFactory() {
	}

	/**
	 * @param dateFormat the input format of date values; null tries the default input formats
	 * @param dateLocale the locale of date values, such as "en_US"
	 * @param lenient "true" to read dates leniently
	 */
	public static RepeatingSectionSortComparator getComparator(final SortDescription sd, String dateFormat,
			String dateLocale, String lenient) {
		final boolean caseSensitive = sd.isCaseSensitive();
		switch (sd.getType()) {
		case NUMBER:
			return new RepeatingSectionSortComparator(sd.isAscending(), sd.isNullsFirst()) {
				protected int compareValues(String s1, String s2) {
					return number(s1).compareTo(number(s2));
				}
			};
		case DATE:
			// A given format is the only one tried; without one, each default input format is
			// tried in order.
			final String[] formats = dateFormat != null ? new String[] { dateFormat }
					: DateRendererUtil.getDefaultInputDateFormats();
			// Underscores become hyphens, so "en_US" is read as the language tag "en-US"; with no
			// locale, the default locale is used.
			final Locale locale = dateLocale == null ? Locale.getDefault()
					: Locale.forLanguageTag(dateLocale.trim().replace('_', '-'));
			// Only "true", in any case, turns on lenient parsing; null or any other text gives
			// strict parsing.
			final boolean isLenient = Boolean.parseBoolean(lenient == null ? null : lenient.trim());
			return new RepeatingSectionSortComparator(sd.isAscending(), sd.isNullsFirst()) {
				protected int compareValues(String s1, String s2) {
					return date(s1, formats, locale, isLenient).compareTo(date(s2, formats, locale, isLenient));
				}
			};
		case STRING:
			return new RepeatingSectionSortComparator(sd.isAscending(), sd.isNullsFirst()) {
				protected int compareValues(String s1, String s2) {
					return caseSensitive ? s1.compareTo(s2) : s1.compareToIgnoreCase(s2);
				}
			};
		// Any other type uses the natural order and lowercases both values first, unless the sort
		// is case-sensitive.
		default:
			return new RepeatingSectionSortComparator(sd.isAscending(), sd.isNullsFirst()) {
				protected int compareValues(String s1, String s2) {
					return alphaNum(caseSensitive ? s1 : s1.toLowerCase(), caseSensitive ? s2 : s2.toLowerCase());
				}
			};
		}
	}

	private static BigDecimal number(String s) {
		try {
			// Surrounding spaces are trimmed, and BigDecimal.compareTo makes "1.0" and "1.00"
			// equal.
			return new BigDecimal(s.trim());
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("Cannot sort [" + s + "] as a number");
		}
	}

	private static Date date(String s, String[] formats, Locale locale, boolean lenient) {
		for (String format : formats) {
			SimpleDateFormat sdf = new SimpleDateFormat(format, locale);
			sdf.setLenient(lenient);
			ParsePosition position = new ParsePosition(0);
			Date date = sdf.parse(s.trim(), position);
			// The whole trimmed text must be used: with yyyy-MM-dd, "2020-01-01 12:00" parses only
			// partly, so the next format is tried. The first format that reads all of it wins.
			if (date != null && position.getIndex() == s.trim().length()) {
				return date;
			}
		}
		throw new IllegalArgumentException("Cannot sort [" + s + "] as a date", new ParseException(s, 0));
	}

	/** Runs of digits compare by value, other text by character. */
	private static int alphaNum(String s1, String s2) {
		int i = 0;
		int j = 0;
		while (i < s1.length() && j < s2.length()) {
			char c1 = s1.charAt(i);
			char c2 = s2.charAt(j);
			if (Character.isDigit(c1) && Character.isDigit(c2)) {
				int end1 = i;
				while (end1 < s1.length() && Character.isDigit(s1.charAt(end1))) {
					end1++;
				}
				int end2 = j;
				while (end2 < s2.length() && Character.isDigit(s2.charAt(end2))) {
					end2++;
				}
				// Digit runs compare by value, so "file2" comes before "file10", and "a01" equals
				// "a1".
				int result = new BigDecimal(s1.substring(i, end1)).compareTo(new BigDecimal(s2.substring(j, end2)));
				if (result != 0) {
					return result;
				}
				i = end1;
				j = end2;
			} else {
				if (c1 != c2) {
					// Other characters compare by their char code.
					return c1 - c2;
				}
				i++;
				j++;
			}
		}
		// When one string runs out, the one with more characters left sorts after, so "abc" comes
		// before "abcd".
		return (s1.length() - i) - (s2.length() - j);
	}
}
