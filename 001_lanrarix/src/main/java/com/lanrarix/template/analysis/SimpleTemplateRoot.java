package com.lanrarix.template.analysis;

/**
 * The outermost section of an analysed file.
 */
public class SimpleTemplateRoot extends SimpleTemplateContainer {
}
