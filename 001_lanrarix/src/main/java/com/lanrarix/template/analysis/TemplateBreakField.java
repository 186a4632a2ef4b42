/*
 * Keeps a break field as a section in the tree, with a notLast flag fixed when it is made.
 */
package com.lanrarix.template.analysis;

/**
 * A page or column break field.
 */
public class TemplateBreakField extends SimpleTemplateSection {

	private final boolean notLast;

	public TemplateBreakField(boolean notLast) {
		this.notLast = notLast;
	}
}
