/*
 * Repeatability is worked out on each call, not stored: an item repeats when it has a section name
 * or the single-iteration flag. An item is populable exactly when it does not repeat, so the two
 * answers are always opposite. For example, an item with no name and the flag false is populable.
 */
package com.lanrarix.template.analysis;

/**
 * An item of a list. An item whose fields name a range over several values becomes a repeating
 * section of its own (it then has a section name, or repeats a single iteration); any other item
 * is dissolved into its parent once analysed.
 */
public class SimpleTemplateListItem extends SimpleTemplateRepeatableSection {

	private boolean singleIteration;

	public boolean isSingleIteration() {
		return singleIteration;
	}

	public void setSingleIteration(boolean singleIteration) {
		this.singleIteration = singleIteration;
	}

	@Override
	public boolean isRepeatable() {
		return getSectionName() != null || singleIteration;
	}

	@Override
	public boolean isPopulable() {
		return !isRepeatable();
	}
}
