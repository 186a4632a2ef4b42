package com.lanrarix.template.analysis;

import com.lanrarix.util.xml.XMLUtilities;

import java.io.Serializable;
import java.util.List;

/**
 * The style of a table cell, read from its style tags: its background colour and borders, which
 * the populator may vary per row.
 */
public class TableCellStyle implements Serializable {

	public static final String ATTRIBUTE_BACKGROUND_COLOUR = " fo:background-color=\"";
	public static final char[] ATTRIBUTE_BACKGROUND_COLOUR_CHARS = ATTRIBUTE_BACKGROUND_COLOUR.toCharArray();

	private final String styleName;
	private final String origBgColour;
	private final String originalTopBottomBorder;
	private final String originalLeftBorder;
	private final String originalRightBorder;

	public TableCellStyle(List<String> styleTagTexts) {
		String first = styleTagTexts.isEmpty() ? "" : styleTagTexts.get(0);
		this.styleName = XMLUtilities.getAttributeValue(first, "style:name");
		String colour = null;
		String border = null;
		String top = null;
		String left = null;
		String right = null;
		for (String tag : styleTagTexts) {
			if (tag.startsWith("<style:table-cell-properties")) {
				colour = XMLUtilities.getAttributeValue(tag, "fo:background-color");
				border = XMLUtilities.getAttributeValue(tag, "fo:border");
				top = XMLUtilities.getAttributeValue(tag, "fo:border-top");
				left = XMLUtilities.getAttributeValue(tag, "fo:border-left");
				right = XMLUtilities.getAttributeValue(tag, "fo:border-right");
			}
		}
		this.origBgColour = colour;
		this.originalTopBottomBorder = top != null ? top : border;
		this.originalLeftBorder = left != null ? left : border;
		this.originalRightBorder = right != null ? right : border;
	}

	public String getStyleName() {
		return styleName;
	}

	public String getBaseStyleName() {
		return styleName;
	}

	public String getOrigBgColour() {
		return origBgColour;
	}

	public String getOriginalTopBottomBorder() {
		return originalTopBottomBorder;
	}

	public String getOriginalLeftBorder() {
		return originalLeftBorder;
	}

	public String getOriginalRightBorder() {
		return originalRightBorder;
	}

	/**
	 * True when the populator varies this style per row.
	 */
	public boolean isDynamic() {
		return false;
	}
}
