/*
 * A field subtype that adds two offsets bounding the link value. They default to 0 and are set
 * independently, with no check that the start precedes the end.
 */
package com.lanrarix.template.analysis;

/**
 * A link on an image whose target is a field; the link value positions are kept so the target
 * can be replaced.
 */
public class SimpleImageLinkSection extends SimpleTemplateField {

	private long linkStartIndex;
	private long linkEndIndex;

	public long getLinkStartIndex() {
		return linkStartIndex;
	}

	public void setLinkStartIndex(long linkStartIndex) {
		this.linkStartIndex = linkStartIndex;
	}

	public long getLinkEndIndex() {
		return linkEndIndex;
	}

	public void setLinkEndIndex(long linkEndIndex) {
		this.linkEndIndex = linkEndIndex;
	}
}
