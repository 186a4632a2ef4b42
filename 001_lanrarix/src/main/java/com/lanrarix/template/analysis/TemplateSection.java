/*
 * Every section found by the template analysis implements this interface. Sections nest through
 * getSubSections, which gives a tree in template order. A section also tells which kind it is
 * (repeatable, conditional or container) and where its non-repeated lead-in and lead-out parts end
 * and begin. All positions are character offsets in the analysed XML.
 */
package com.lanrarix.template.analysis;

import java.io.Serializable;

/**
 * A part of a template found by the analysis: a field, a repeating or conditional section, a
 * table, an image and so on. Positions are character offsets in the analysed XML; start and end
 * are inclusive, so an empty insertion point ends one before it starts.
 */
public interface TemplateSection extends Serializable {

	long getStartIndex();

	long getEndIndex();

	/**
	 * Offsets are inclusive at both ends, so the length is taken over a closed range.
	 */
	long getLength();

	/**
	 * The sections inside this one, in template order; never null.
	 */
	TemplateSection[] getSubSections();

	/**
	 * The parsed field that created this section, or null.
	 */
	ParsedField getParsedFieldDetails();

	/**
	 * True for sections that the analysis made up rather than read from a field.
	 */
	boolean isArtificial();

	boolean isRepeatable();

	boolean isConditional();

	boolean isContainer();

	/**
	 * True when the start and end fields of the section are left out of the output.
	 */
	boolean skipPreAndPostAmble();

	/**
	 * The last index of the leading part (the start field) that is not repeated; 0 when none.
	 */
	long getPreAmbleEndIdx();

	/**
	 * The first index of the trailing part (the end field) that is not repeated; 0 when none.
	 */
	long getPostAmbleStartIdx();
}
