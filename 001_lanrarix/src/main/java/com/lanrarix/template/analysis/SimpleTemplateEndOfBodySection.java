/*
 * Empty marker at a position: the end is the start minus one. For example, 300 gives start 300 and
 * end 299.
 */
package com.lanrarix.template.analysis;

/**
 * The end of the document body, where content may be appended.
 */
public class SimpleTemplateEndOfBodySection extends SimpleTemplateSection {

	public SimpleTemplateEndOfBodySection(long position) {
		setStartIndex(position);
		setEndIndex(position - 1);
	}
}
