/*
 * Adds a name to a template section, for sections such as repeating or conditional ones.
 */
package com.lanrarix.template.analysis;

/**
 * A section that has a name, such as a repeating or conditional section.
 */
public interface TemplateNamedSection extends TemplateSection {

	String getSectionName();
}
