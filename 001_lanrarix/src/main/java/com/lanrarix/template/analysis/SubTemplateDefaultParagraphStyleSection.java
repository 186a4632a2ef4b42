/*
 * Marks a position with an empty section: end is one before start, so getLength gives 0.
 */
package com.lanrarix.template.analysis;

/**
 * The default paragraph style, dropped when the template is inserted into another.
 */
public class SubTemplateDefaultParagraphStyleSection extends SimpleTemplateSection {

	public SubTemplateDefaultParagraphStyleSection(long position) {
		setStartIndex(position);
		setEndIndex(position - 1);
	}
}
