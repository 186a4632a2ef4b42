/*
 * Keeps list styles by name in the order they were first added. A style can first be noted as
 * blank and later replaced by its read text, and get hides styles that are still blank. Derived
 * copies are kept in a separate list.
 */
package com.lanrarix.template.analysis.list;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * List styles by name: those of interest found by the analysis (a list reset in the content asks
 * for its style, which is then read from the styles), and copies derived during population.
 */
public class ListStyles implements Serializable {

	private final Map<String, ListStyle> styles = new LinkedHashMap<String, ListStyle>();
	private final List<ListStyle> derivedStyles = new ArrayList<ListStyle>();

	public ListStyles() {
	}

	public boolean containsKey(String styleName) {
		return styles.containsKey(styleName);
	}

	/**
	 * Stores a style read from the template.
	 */
	public void add(String styleName, String tagHeadBeforeName, String rest) {
		// Replaces any blank entry of the same name with the read text.
		styles.put(styleName, new ListStyle(styleName, tagHeadBeforeName, rest));
	}

	/**
	 * Notes a style of interest whose text is still to be read.
	 */
	public void addBlank(String styleName) {
		// Never overwrites a style that is already present, whether blank or read.
		if (styleName != null && !styles.containsKey(styleName)) {
			styles.put(styleName, new ListStyle(styleName, null, null));
		}
	}

	/**
	 * The style of that name when its text is known, or null.
	 */
	public ListStyle get(String styleName) {
		ListStyle style = styles.get(styleName);
		// Blank entries are reported as absent, so callers only ever get styles whose text is
		// known.
		return style == null || style.isBlank() ? null : style;
	}

	public void addDerivedStyle(ListStyle style) {
		derivedStyles.add(style);
	}

	public List<ListStyle> getDerivedStyles() {
		return derivedStyles;
	}
}
