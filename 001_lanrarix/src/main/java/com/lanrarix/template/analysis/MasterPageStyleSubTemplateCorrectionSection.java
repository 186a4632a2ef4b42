/*
 * Zero-width marker: the end index is set one below the start, so the section covers no
 * characters. For example, position 50 gives start 50 and end 49.
 */
package com.lanrarix.template.analysis;

/**
 * The start of the body, where a blank paragraph is put when the template is inserted into another, so that a master-page paragraph style does not break the page.
 */
public class MasterPageStyleSubTemplateCorrectionSection extends SimpleTemplateSection {

	public MasterPageStyleSubTemplateCorrectionSection(long position) {
		setStartIndex(position);
		setEndIndex(position - 1);
	}
}
