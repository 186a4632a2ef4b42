package com.lanrarix.template.analysis;

/**
 * Turns off alternating row styles for the table it sits in (or for the document when outside a
 * table).
 */
public class TemplateNoTableRowAlternateField extends SimpleTemplateSection {
}
