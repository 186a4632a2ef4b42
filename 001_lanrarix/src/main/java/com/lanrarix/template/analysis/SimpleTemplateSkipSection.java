package com.lanrarix.template.analysis;

/**
 * A part of the template left out of the output (field markup, a paragraph that held only a
 * section field, comments).
 */
public class SimpleTemplateSkipSection extends SimpleTemplateContainer {
}
