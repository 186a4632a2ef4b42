/*
 * Parses a cell style, given as its list of tag texts with the style's start tag first, into its
 * original background colour and borders and three pieces of text. Writing getPreStyleName, a new
 * name, getPostStyleName, new colour and border attributes, then getRemainder yields a copy of the
 * style under the new name. The old colour and border attributes are stripped from the cell
 * properties tag so that the new ones stand in for them, and everything else is kept.
 */
package com.lanrarix.template.analysis;

import com.lanrarix.util.xml.XMLUtilities;

import java.io.Serializable;
import java.util.List;

/**
 * The style of a table cell, read from its style tags: its background colour and borders, and
 * its text split so that the populator can write a copy under another name with another colour
 * and borders (pre-name text, new name, post-name text, new properties, remainder).
 */
public class TableCellStyle implements Serializable {

	public static final String ATTRIBUTE_BACKGROUND_COLOUR = "fo:background-color";
	public static final char[] ATTRIBUTE_BACKGROUND_COLOUR_CHARS = ATTRIBUTE_BACKGROUND_COLOUR.toCharArray();

	private static final String CELL_PROPERTIES = "<style:table-cell-properties";
	private static final String[] VARIED_ATTRIBUTES = { ATTRIBUTE_BACKGROUND_COLOUR, "fo:border", "fo:border-top", "fo:border-bottom", "fo:border-left", "fo:border-right" };

	private final String styleName;
	private final String origBgColour;
	private final String originalTopBottomBorder;
	private final String originalLeftBorder;
	private final String originalRightBorder;
	private final String preStyleName;
	private final String postStyleName;
	private final String remainder;

	public TableCellStyle(List<String> styleTagTexts) {
		// The list must not be empty; its first entry supplies the style name and the text around
		// it.
		String first = styleTagTexts.get(0);
		this.styleName = XMLUtilities.getAttributeValue(first, "style:name");
		String colour = null;
		String border = null;
		String top = null;
		String bottom = null;
		String left = null;
		String right = null;
		int propsIdx = -1;
		for (int i = 0; i < styleTagTexts.size(); i++) {
			String tag = styleTagTexts.get(i);
			// When several tags are cell properties, the last one wins, both for the values read
			// and for propsIdx.
			if (tag.startsWith(CELL_PROPERTIES)) {
				propsIdx = i;
				colour = XMLUtilities.getAttributeValue(tag, ATTRIBUTE_BACKGROUND_COLOUR);
				border = XMLUtilities.getAttributeValue(tag, "fo:border");
				top = XMLUtilities.getAttributeValue(tag, "fo:border-top");
				bottom = XMLUtilities.getAttributeValue(tag, "fo:border-bottom");
				left = XMLUtilities.getAttributeValue(tag, "fo:border-left");
				right = XMLUtilities.getAttributeValue(tag, "fo:border-right");
			}
		}
		this.origBgColour = colour;
		// A side without its own attribute takes fo:border. With only fo:border="0.5pt solid
		// #000000", both top and bottom get that value.
		top = top != null ? top : border;
		bottom = bottom != null ? bottom : border;
		// Empty when none of fo:border-top, fo:border-bottom or fo:border is set.
		this.originalTopBottomBorder = (top == null ? "" : " fo:border-top=\"" + top + "\"") + (bottom == null ? "" : " fo:border-bottom=\"" + bottom + "\"");
		this.originalLeftBorder = left != null ? left : border;
		this.originalRightBorder = right != null ? right : border;

		// split the style text around its name and around the end of its cell properties
		String nameAttr = "style:name=\"";
		int nameStart = first.indexOf(nameAttr) + nameAttr.length();
		// The name's quotes split the start tag: preStyleName ends with the opening quote and
		// postStyleName starts with the closing one. For '<style:style style:name="A1"
		// style:family="table-cell">' the pieces are '<style:style style:name="' and '"
		// style:family="table-cell">'.
		int nameEnd = first.indexOf('"', nameStart);
		this.preStyleName = first.substring(0, nameStart);
		StringBuilder post = new StringBuilder(first.substring(nameEnd));
		StringBuilder rest = new StringBuilder();
		if (propsIdx == -1) {
			// no cell properties: new ones go right after the style's start tag
			post.append(CELL_PROPERTIES).append(' ');
			// The newly opened properties tag is closed as empty, and the style's remaining tags
			// follow unchanged.
			rest.append("/>");
			for (int i = 1; i < styleTagTexts.size(); i++) {
				rest.append(styleTagTexts.get(i));
			}
		} else {
			// Tags between the start tag and the cell properties go into post whole and in order.
			for (int i = 1; i < propsIdx; i++) {
				post.append(styleTagTexts.get(i));
			}
			String props = styleTagTexts.get(propsIdx);
			for (String attr : VARIED_ATTRIBUTES) {
				props = removeAttribute(props, attr);
			}
			// Cuts before the closing "/>" or ">" so that new attributes land inside the tag. For
			// '<style:table-cell-properties fo:padding="0.1cm"/>', everything up to the padding
			// value, plus a space, goes into post, and '/>' goes into rest.
			int close = props.endsWith("/>") ? props.length() - 2 : props.length() - 1;
			post.append(props, 0, close).append(' ');
			rest.append(props.substring(close));
			for (int i = propsIdx + 1; i < styleTagTexts.size(); i++) {
				rest.append(styleTagTexts.get(i));
			}
		}
		this.postStyleName = post.toString();
		this.remainder = rest.toString();
	}

	private static String removeAttribute(String tag, String attr) {
		// The pattern needs a leading space and '="', so removing fo:border never touches
		// fo:border-top.
		int idx = tag.indexOf(" " + attr + "=\"");
		if (idx == -1) {
			return tag;
		}
		// The value starts attr.length() + 3 characters after idx (space, equals sign, quote). The
		// cut runs from that space through the closing quote, and only the first match is removed.
		int valueEnd = tag.indexOf('"', idx + attr.length() + 3);
		return tag.substring(0, idx) + tag.substring(valueEnd + 1);
	}

	public String getBaseStyleName() {
		return styleName;
	}

	/**
	 * The style text up to its name value.
	 */
	public char[] getPreStyleName() {
		return preStyleName.toCharArray();
	}

	/**
	 * The style text from after its name value up to where the cell's colour and border
	 * attributes go.
	 */
	public char[] getPostStyleName() {
		return postStyleName.toCharArray();
	}

	/**
	 * The style text after the colour and border attributes.
	 */
	public char[] getRemainder() {
		return remainder.toCharArray();
	}

	public String getOrigBgColour() {
		return origBgColour;
	}

	/**
	 * The background colour for even rows of a repeat; null when rows do not alternate.
	 */
	public String getBgColourEven() {
		return null;
	}

	/**
	 * The background colour for odd rows of a repeat; null when rows do not alternate.
	 */
	public String getBgColourOdd() {
		return null;
	}

	/**
	 * The top and bottom borders as attribute text (" fo:border-top=... fo:border-bottom=...").
	 */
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
	 * Borders for repeated rows by their place in the repeat; null when the style has none.
	 */
	public RepeatingRowTopAndBottomBorderStyles getBorderStyles() {
		return null;
	}

	/**
	 * True when the populator varies this style per row.
	 */
	public boolean isDynamic() {
		return getBgColourEven() != null || getBgColourOdd() != null || getBorderStyles() != null;
	}

	/**
	 * The top and bottom border attribute text for the only, first, last and other rows of a
	 * repeat.
	 */
	public static class RepeatingRowTopAndBottomBorderStyles implements Serializable {
		private final String onlyRowStyle;
		private final String firstRowStyle;
		private final String lastRowStyle;
		private final String intermediateRowStyle;

		public RepeatingRowTopAndBottomBorderStyles(String onlyRowStyle, String firstRowStyle, String lastRowStyle, String intermediateRowStyle) {
			this.onlyRowStyle = onlyRowStyle;
			this.firstRowStyle = firstRowStyle;
			this.lastRowStyle = lastRowStyle;
			this.intermediateRowStyle = intermediateRowStyle;
		}

		public String getOnlyRowStyle() {
			return onlyRowStyle;
		}

		public String getFirstRowStyle() {
			return firstRowStyle;
		}

		public String getLastRowStyle() {
			return lastRowStyle;
		}

		public String getIntermediateRowStyle() {
			return intermediateRowStyle;
		}
	}
}
