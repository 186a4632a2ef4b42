/*
 * Zero-width insertion point: the end index is one before the start. For example, position 120
 * gives start 120 and end 119.
 */
package com.lanrarix.template.analysis;

/**
 * A point just after a style display name, where the populator makes the name unique.
 */
public class PopulationTemplateCoordinateInjectionSection extends SimpleTemplateSection {

	public PopulationTemplateCoordinateInjectionSection(long position) {
		setStartIndex(position);
		setEndIndex(position - 1);
	}
}
