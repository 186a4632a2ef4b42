/*
 * Marks a single point rather than a span: end is set one before start, so getLength gives 0 and
 * the section covers no text.
 */
package com.lanrarix.template.analysis;

/**
 * The end of the body of a template with text after its last paragraph start, where a blank paragraph is put when it is inserted into another.
 */
public class SingleLineSubTemplateCorrectionSection extends SimpleTemplateSection {

	public SingleLineSubTemplateCorrectionSection(long position) {
		setStartIndex(position);
		setEndIndex(position - 1);
	}
}
