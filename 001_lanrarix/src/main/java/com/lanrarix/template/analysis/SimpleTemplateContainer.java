/*
 * Base for sections that hold sub-sections. isContainer is always true, and skipPreAndPostAmble
 * reports the flag from its setter, which is false by default.
 */
package com.lanrarix.template.analysis;

/**
 * A section that holds other sections. When pre- and post-amble are skipped, the start field
 * (up to the pre-amble end) and the end field (from the post-amble start) are left out of the
 * output.
 */
public class SimpleTemplateContainer extends SimpleTemplateSection {

	private boolean skipPreAndPostAmble;
	/**
	 * depth is set through its setter but is not read anywhere in this class.
	 */
	private int depth;

	public void setSkipPreAndPostAmble(boolean skipPreAndPostAmble) {
		this.skipPreAndPostAmble = skipPreAndPostAmble;
	}

	public void setDepth(int depth) {
		this.depth = depth;
	}

	@Override
	public boolean skipPreAndPostAmble() {
		return skipPreAndPostAmble;
	}

	@Override
	public boolean isContainer() {
		return true;
	}
}
