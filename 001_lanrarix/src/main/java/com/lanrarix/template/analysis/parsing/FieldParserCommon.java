/*
 * Field-name helpers used by the parsers. The two bracketing switches are read from DMProperties
 * on each call and are not cached here. unbracket and isHyphen are pure string and char tests.
 */
package com.lanrarix.template.analysis.parsing;

import com.lanrarix.util.DMProperties;

/**
 * Field-name rules shared by the parsers: names may be wrapped in square brackets, which then
 * also allows hyphens inside them.
 */
public class FieldParserCommon {

	private FieldParserCommon() {
	}

	public static boolean isFieldNameBracketingEnabled() {
		// True is passed as the default, so bracketing is on unless the property turns it off.
		return DMProperties.getBoolean("lanrarix.analyzer.field.bracketing.enabled", true);
	}

	public static boolean isFieldNameBracketingHyphenAllowed() {
		// False is passed as the default, so hyphens inside brackets must be enabled explicitly.
		return DMProperties.getBoolean("lanrarix.analyzer.field.bracketing.hyphenAllowed", false);
	}

	/**
	 * "[first-name]" gives "first-name"; anything not wrapped in brackets is returned as it is.
	 */
	public static String unbracket(String name) {
		if (name != null) {
			// The test runs on the trimmed text, so " [a] " gives "a". An unbracketed name is
			// returned untrimmed, with its spaces intact.
			String t = name.trim();
			// A length of at least 2 admits "[]", which gives the empty string.
			if (t.length() >= 2 && t.charAt(0) == '[' && t.charAt(t.length() - 1) == ']') {
				return t.substring(1, t.length() - 1);
			}
		}
		// Null comes back as null.
		return name;
	}

	/**
	 * A hyphen, including the long dashes that word processors put in its place.
	 */
	public static boolean isHyphen(char c) {
		return c == '-' || c == '\u2013' || c == '\u2014';
	}
}
