/*
 * Forms a node of the section tree: each section records its span by start and end index (both
 * inclusive), its pre-amble end and post-amble start, its parsed field and a link to its parent.
 * Children enter through addSection, which keeps them sorted by start index and sets their parent
 * link, or all at once through setSubSections, which keeps the given order. The type-test methods
 * give fixed answers here, which subclasses override (a repeat answers true to isRepeatable).
 */
package com.lanrarix.template.analysis;

import java.util.ArrayList;
import java.util.List;

/**
 * The base of every section: its extent, its parsed field and its place in the section tree.
 * Sub-sections are kept in order of their start index.
 */
public class SimpleTemplateSection implements TemplateSection {

	private static final TemplateSection[] NO_SECTIONS = new TemplateSection[0];

	private long startIndex;
	private long endIndex;
	private long preAmbleEndIdx;
	private long postAmbleStartIdx;
	private ParsedField parsedFieldDetails;
	private SimpleTemplateSection parentSection;
	/**
	 * Stays null until a sub-section is first added or set; getSubSections and addSection both
	 * handle that case.
	 */
	private List<TemplateSection> subSections;

	public SimpleTemplateSection() {
	}

	public long getStartIndex() {
		return startIndex;
	}

	public void setStartIndex(long startIndex) {
		this.startIndex = startIndex;
	}

	public long getEndIndex() {
		return endIndex;
	}

	public void setEndIndex(long endIndex) {
		this.endIndex = endIndex;
	}

	public long getLength() {
		// End is inclusive, so start 10 and end 14 give 5. A section whose end is one before its
		// start, as the insertion-point sections make, gives 0.
		return endIndex - startIndex + 1;
	}

	public long getPreAmbleEndIdx() {
		return preAmbleEndIdx;
	}

	public void setPreAmbleEndIdx(long preAmbleEndIdx) {
		this.preAmbleEndIdx = preAmbleEndIdx;
	}

	public long getPostAmbleStartIdx() {
		return postAmbleStartIdx;
	}

	public void setPostAmbleStartIdx(long postAmbleStartIdx) {
		this.postAmbleStartIdx = postAmbleStartIdx;
	}

	public ParsedField getParsedFieldDetails() {
		return parsedFieldDetails;
	}

	public void setParsedFieldDetails(ParsedField parsedFieldDetails) {
		this.parsedFieldDetails = parsedFieldDetails;
	}

	public SimpleTemplateSection getParentSection() {
		return parentSection;
	}

	public TemplateSection[] getSubSections() {
		if (subSections == null || subSections.isEmpty()) {
			return NO_SECTIONS;
		}
		// Returns a fresh array on each call, so changing it leaves the stored list alone.
		return subSections.toArray(new TemplateSection[subSections.size()]);
	}

	/**
	 * Replaces the sub-sections, keeping the given order.
	 */
	public void setSubSections(TemplateSection[] sections) {
		subSections = new ArrayList<TemplateSection>();
		if (sections != null) {
			for (TemplateSection s : sections) {
				subSections.add(s);
				if (s instanceof SimpleTemplateSection) {
					((SimpleTemplateSection) s).parentSection = this;
				}
			}
		}
	}

	/**
	 * Adds a sub-section after every sub-section that starts at or before it, so that the
	 * sub-sections stay in template order.
	 */
	public void addSection(SimpleTemplateSection section) {
		if (subSections == null) {
			subSections = new ArrayList<TemplateSection>();
		}
		int idx = subSections.size();
		// Walks back past every sub-section that starts later, so one with an equal start stays
		// before the new one. With starts 5, 10, 20 and a new section at 10, idx stops at 2 and
		// the order becomes 5, 10, new 10, 20.
		while (idx > 0 && subSections.get(idx - 1).getStartIndex() > section.getStartIndex()) {
			idx--;
		}
		subSections.add(idx, section);
		section.parentSection = this;
	}

	public void removeSection(SimpleTemplateSection section) {
		if (subSections != null) {
			for (int i = 0; i < subSections.size(); i++) {
				// Matches by identity rather than equals, and removes only the first match before
				// returning.
				if (subSections.get(i) == section) {
					subSections.remove(i);
					section.parentSection = null;
					return;
				}
			}
		}
	}

	/**
	 * True when the other section lies wholly within this one.
	 */
	public boolean encapsulates(TemplateSection other) {
		// Both bounds are inclusive, so a section encapsulates itself; a null argument gives
		// false.
		return other != null && other.getStartIndex() >= startIndex && other.getEndIndex() <= endIndex;
	}

	/**
	 * Whether the populator works on this section as it stands (rather than as part of a larger
	 * structure).
	 */
	public boolean isPopulable() {
		return true;
	}

	public boolean isArtificial() {
		return false;
	}

	public boolean isRepeatable() {
		return false;
	}

	public boolean isConditional() {
		return false;
	}

	public boolean isContainer() {
		return false;
	}

	public boolean skipPreAndPostAmble() {
		return false;
	}

	@Override
	public String toString() {
		String name = this instanceof TemplateNamedSection ? " " + ((TemplateNamedSection) this).getSectionName() : "";
		return getClass().getSimpleName() + name + " [" + startIndex + "," + endIndex + "]";
	}
}
