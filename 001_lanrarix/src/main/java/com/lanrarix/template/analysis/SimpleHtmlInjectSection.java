/*
 * Holds only the lookup name, fixed at construction. Positions come from the inherited section
 * indexes.
 */
package com.lanrarix.template.analysis;

/**
 * A field whose value, HTML, is converted and injected into the document.
 */
public class SimpleHtmlInjectSection extends SimpleTemplateSection {

	private final String lookupName;

	public SimpleHtmlInjectSection(String lookupName) {
		this.lookupName = lookupName;
	}

	public String getLookupName() {
		return lookupName;
	}
}
