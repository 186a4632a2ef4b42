/*
 * Holds one reference to another template as a section in the tree. The name, whether the template
 * is looked up from the data, and whether it may be absent are fixed at construction; inList alone
 * can change afterwards, through setInList.
 */
package com.lanrarix.template.analysis;

/**
 * A reference to another template, given by name or looked up from the data, to be inserted at
 * this point.
 */
public class SimpleTemplateReferenceSection extends SimpleTemplateSection {

	private final String name;
	private final boolean templateLookup;
	private final boolean optional;
	private boolean inList;

	public SimpleTemplateReferenceSection(String name, boolean templateLookup, boolean optional) {
		this.name = name;
		this.templateLookup = templateLookup;
		this.optional = optional;
	}

	public String getName() {
		return name;
	}

	public boolean isTemplateLookup() {
		return templateLookup;
	}

	public boolean isOptional() {
		return optional;
	}

	public boolean isInList() {
		return inList;
	}

	public void setInList(boolean inList) {
		this.inList = inList;
	}
}
