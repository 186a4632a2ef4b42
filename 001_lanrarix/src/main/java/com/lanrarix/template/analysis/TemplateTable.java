package com.lanrarix.template.analysis;

/**
 * Marks a section as a table.
 */
public interface TemplateTable extends TemplateSection {
}
