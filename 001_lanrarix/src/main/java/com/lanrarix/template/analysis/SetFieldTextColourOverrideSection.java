package com.lanrarix.template.analysis;

/**
 * Sets the text colour for the fields that follow.
 */
public class SetFieldTextColourOverrideSection extends SimpleTemplateContainer {
}
