/*
 * A container that always reports isConditional as true and can be named through
 * TemplateNameableSection. Its artificial flag defaults to false and is reported by isArtificial.
 * Sub-sections are added through the inherited addSection.
 */
package com.lanrarix.template.analysis;

/**
 * A section kept or dropped depending on a value or expression. Else and else-if branches are
 * sibling conditional sections that follow it.
 */
public class SimpleTemplateConditionalSection extends SimpleTemplateContainer implements TemplateNameableSection {

	/**
	 * The name may stay null; nothing in this class requires one to be set.
	 */
	private String sectionName;
	private boolean artificial;

	public String getSectionName() {
		return sectionName;
	}

	public void setSectionName(String sectionName) {
		this.sectionName = sectionName;
	}

	@Override
	public boolean isConditional() {
		return true;
	}

	@Override
	public boolean isArtificial() {
		return artificial;
	}

	public void setArtificial(boolean artificial) {
		this.artificial = artificial;
	}

	/**
	 * Adds a sub-section in position order (the same rule as addSection).
	 */
	public void addSectionPositioned(SimpleTemplateSection section) {
		addSection(section);
	}
}
