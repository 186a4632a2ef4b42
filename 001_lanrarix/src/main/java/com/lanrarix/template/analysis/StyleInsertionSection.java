/*
 * Marks where styles made during population are written. A flag, false until set, tells whether
 * that point lies in the automatic styles.
 */
package com.lanrarix.template.analysis;

/**
 * The point where styles made during population are written (the end of the styles or of the
 * automatic styles).
 */
public class StyleInsertionSection extends SimpleTemplateSection {

	private boolean automaticStylesSection;

	public boolean isAutomaticStylesSection() {
		return automaticStylesSection;
	}

	public void setAutomaticStylesSection(boolean automaticStylesSection) {
		this.automaticStylesSection = automaticStylesSection;
	}
}
