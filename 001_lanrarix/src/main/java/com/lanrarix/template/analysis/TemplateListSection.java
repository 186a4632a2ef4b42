/*
 * Records one list of the template and builds the text of a rewritten list start tag.
 * getListTagStart, then getListTagReferenceOtherListAttributes, then getListTagClose together give
 * the whole tag. Identity, style, start-tag end and level are fixed at construction; only the
 * continue and reset directive flags are set afterwards.
 */
package com.lanrarix.template.analysis;

import java.io.Serializable;

/**
 * A list, with what is needed to continue or reset its numbering when it is repeated: its id, the
 * list it continues, its style and the end of its start tag (which the populator may rewrite).
 */
public class TemplateListSection extends SimpleTemplateContainer {

	/**
	 * How a rewritten list tag refers to an earlier list.
	 */
	public static class ReferenceOtherListMode implements Serializable {
		private final String name;

		/**
		 * The private constructor leaves the two constants below as the only modes ever created
		 * here.
		 */
		private ReferenceOtherListMode(String name) {
			this.name = name;
		}

		@Override
		public boolean equals(Object obj) {
			// Compares by name, so a deserialized mode still equals its constant.
			return obj instanceof ReferenceOtherListMode && ((ReferenceOtherListMode) obj).name.equals(name);
		}

		@Override
		public int hashCode() {
			return name.hashCode();
		}

		@Override
		public String toString() {
			return name;
		}
	}

	public static final ReferenceOtherListMode USE_NO_LIST_REFERENCE_ATTRIBUTES = new ReferenceOtherListMode("none");
	public static final ReferenceOtherListMode USE_REFER_TO_SPECIFIED_LIST = new ReferenceOtherListMode("continue-list");

	private final String id;
	private final String continueId;
	private final String previousListId;
	private final boolean continueNumbering;
	private final String textStyleName;
	private final long listTagEndIndex;
	private final int level;
	private final boolean createdId;
	/**
	 * Directive flags, false until set, kept apart from the list's own continue attributes given
	 * at construction.
	 */
	private boolean continueListDirective;
	private boolean resetListDirective;

	public TemplateListSection(String id, String continueId, String previousListId, boolean continueNumbering, String textStyleName, long listTagEndIndex, int level, boolean createdId) {
		this.id = id;
		this.continueId = continueId;
		this.previousListId = previousListId;
		this.continueNumbering = continueNumbering;
		this.textStyleName = textStyleName;
		this.listTagEndIndex = listTagEndIndex;
		this.level = level;
		this.createdId = createdId;
	}

	public String getId() {
		return id;
	}

	public String getTextStyleName() {
		return textStyleName;
	}

	/**
	 * The index of the last character of the list's start tag.
	 */
	public long getListTagEndIndex() {
		return listTagEndIndex;
	}

	/**
	 * The nesting level: 1 for a top-level list.
	 */
	public int getLevel() {
		return level;
	}

	/**
	 * True when the analysis gave the list an id because it had none.
	 */
	public boolean isCreatedId() {
		return createdId;
	}

	/**
	 * True when the list continues another one, by name or by numbering.
	 */
	public boolean isContinueListSomeway() {
		// Either a continue id or continueNumbering counts; previousListId plays no part.
		return continueId != null || continueNumbering;
	}

	public boolean isContinueListDirective() {
		return continueListDirective;
	}

	public void setContinueListDirective(boolean continueListDirective) {
		this.continueListDirective = continueListDirective;
	}

	public boolean isResetListDirective() {
		return resetListDirective;
	}

	public void setResetListDirective(boolean resetListDirective) {
		this.resetListDirective = resetListDirective;
	}

	/**
	 * The start of a rewritten list tag with the given id.
	 */
	public static String getListTagStart(String id) {
		// A null id gives a tag with no xml:id; the caller adds the other attributes and the
		// close.
		return id == null ? "<text:list" : "<text:list xml:id=\"" + id + "\"";
	}

	/**
	 * The attributes of a rewritten list tag: the list it continues (for the continue mode) and
	 * its style, the override when given.
	 */
	public String getListTagReferenceOtherListAttributes(ReferenceOtherListMode mode, String referencedList, String styleOverride) {
		// For id "L2", the continue mode, referenced list "L1", no override and style name "S1",
		// the three builders give '<text:list xml:id="L2" text:continue-list="L1"
		// text:style-name="S1">'.
		StringBuilder sb = new StringBuilder();
		// The continue attribute is written only in the continue-list mode and only when a list to
		// refer to is given. The none mode, or a null name, leaves it out.
		if (USE_REFER_TO_SPECIFIED_LIST.equals(mode) && referencedList != null) {
			sb.append(" text:continue-list=\"").append(referencedList).append('"');
		}
		// The override wins over the list's own style; with neither, no style attribute is
		// written.
		String style = styleOverride != null ? styleOverride : textStyleName;
		if (style != null) {
			sb.append(" text:style-name=\"").append(style).append('"');
		}
		return sb.toString();
	}

	public String getListTagClose() {
		return ">";
	}
}
