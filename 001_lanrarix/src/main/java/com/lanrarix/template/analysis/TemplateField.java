package com.lanrarix.template.analysis;

/**
 * Marks a section as a field (a data lookup or other single field).
 */
public interface TemplateField extends TemplateSection {
}
