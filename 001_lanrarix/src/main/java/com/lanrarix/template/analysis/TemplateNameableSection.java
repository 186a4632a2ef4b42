/*
 * Adds to a named section a way to set its name after the section has been created.
 */
package com.lanrarix.template.analysis;

/**
 * A named section whose name can be set after it has been created.
 */
public interface TemplateNameableSection extends TemplateNamedSection {

	void setSectionName(String name);
}
