/*
 * Reads a table column tag's "table:number-columns-repeated" attribute once, when the section is
 * built, and keeps the count together with the tag's text.
 */
package com.lanrarix.template.analysis;

import com.lanrarix.util.xml.XMLIndexedAttribute;
import com.lanrarix.util.xml.XMLIndexedTag;

/**
 * A table column definition; one tag may stand for several columns.
 */
public class TemplateTableColumn extends SimpleTemplateSection {

	private final int columnsRepeated;
	/**
	 * The full text of the tag the column was read from.
	 */
	private final String tagText;

	public TemplateTableColumn(XMLIndexedTag tag) {
		XMLIndexedAttribute repeated = tag.getAttribute("table:number-columns-repeated");
		// A missing attribute, or one that is not a whole number, counts as one column. For
		// example "3" gives 3 and "abc" gives 1; zero or negative numbers are kept as parsed.
		int n = 1;
		if (repeated != null) {
			try {
				n = Integer.parseInt(repeated.getValue().trim());
			} catch (NumberFormatException e) {
				n = 1;
			}
		}
		this.columnsRepeated = n;
		this.tagText = tag.getTagText();
	}

	public int getColumnsRepeated() {
		return columnsRepeated;
	}
}
