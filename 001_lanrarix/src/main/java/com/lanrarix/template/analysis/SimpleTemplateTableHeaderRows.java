package com.lanrarix.template.analysis;

/**
 * The header rows of a table, repeated on each page.
 */
public class SimpleTemplateTableHeaderRows extends SimpleTemplateContainer {
}
