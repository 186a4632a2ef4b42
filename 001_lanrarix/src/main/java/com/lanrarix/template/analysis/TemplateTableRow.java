package com.lanrarix.template.analysis;

/**
 * Marks a section as a table row.
 */
public interface TemplateTableRow extends TemplateSection {
}
