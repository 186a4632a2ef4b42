/*
 * Section that carries a piece of XML to write out in place of itself.
 */
package com.lanrarix.template.analysis;

/**
 * XML written at this point so that a section which ends at another nesting than it started at
 * still gives well-formed output.
 */
public class TemplateXMLAdjustmentSection extends SimpleTemplateSection {

	/**
	 * The XML text that is written at this point, as given to the constructor.
	 */
	private final String xml;

	public TemplateXMLAdjustmentSection(String xml) {
		this.xml = xml;
	}
}
