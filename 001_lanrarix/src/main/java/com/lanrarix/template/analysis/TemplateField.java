/*
 * Lets the populator treat a field as a section to be replaced by a value. It exposes the field's
 * name and qualifiers, the tag sequences that close and re-open the surrounding paragraph, and the
 * table cell the field sits in.
 */
package com.lanrarix.template.analysis;

/**
 * A field: a section replaced by a value at population time.
 */
public interface TemplateField extends TemplateSection {

	String getFieldName();

	/**
	 * True when the field is an attribute value (form fields, links).
	 */
	boolean isFormField();

	/**
	 * The tags that close the enclosing paragraph (or heading) and its spans, innermost first.
	 */
	String getCloseParaHeadingSequence();

	/**
	 * The tags that re-open what the close sequence closed.
	 */
	String getOpenParaHeadingSequence();

	long getBookmarkStartEndIdx();

	long getBookmarkEndEndIdx();

	/**
	 * The id qualifier of the field ({id=...}), or null.
	 */
	String getId();

	/**
	 * The renderer qualifier's name ({renderer=name(...)}), or null.
	 */
	String getRendererName();

	/**
	 * The arguments within the renderer qualifier's parentheses, which go with getRendererName.
	 */
	String[] getRendererParams();

	/**
	 * The table cell the field is in, or null.
	 */
	SimpleTemplateTableCell getContainingCell();
}
