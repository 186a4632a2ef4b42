/*
 * Describes one repeat section: a container whose isRepeatable answers true, and which carries the
 * settings that shape the repeat (stepping, sorting, filtering, grouping) as plain values set one
 * by one after construction. Each flag is separate from its detail field, so a sorted flag and a
 * sorts array, or a filtered flag and a filter expression, are set independently. Nothing here
 * checks that they agree.
 */
package com.lanrarix.template.analysis;

import com.lanrarix.template.analysis.sorting.SortDescription;

/**
 * A section repeated once for each item of the data it names, optionally stepped, sorted,
 * filtered or grouped.
 */
public class SimpleTemplateRepeatableSection extends SimpleTemplateContainer implements TemplateNameableSection {

	private String sectionName;
	/**
	 * Columns per row for a stepped layout; it starts at 1, which lays out one value per row.
	 */
	private int stepSize = 1;
	private boolean stepDown;
	private boolean artificialRS;
	private String artificialRSlength;
	private boolean sorted;
	/**
	 * Stores the array reference given, or null until setSorts is called.
	 */
	private SortDescription[] sorts;
	private boolean filtered;
	/**
	 * Held as text, as is groupByExpression; nothing in this class parses either one.
	 */
	private String filterExpression;
	private boolean grouped;
	private String groupByExpression;
	private boolean groupItems;
	private boolean derivedFromRepeatingTableRow;

	public String getSectionName() {
		return sectionName;
	}

	public void setSectionName(String sectionName) {
		this.sectionName = sectionName;
	}

	/**
	 * Overrides the base answer of false, so callers that test isRepeatable treat this container
	 * as a repeat.
	 */
	@Override
	public boolean isRepeatable() {
		return true;
	}

	public void setStepSize(int stepSize) {
		this.stepSize = stepSize;
	}

	public void setStepDown(boolean stepDown) {
		this.stepDown = stepDown;
	}

	public boolean isArtificialRS() {
		return artificialRS;
	}

	public void setArtificialRS(boolean artificialRS) {
		this.artificialRS = artificialRS;
	}

	public String getArtificialRSlength() {
		return artificialRSlength;
	}

	public void setArtificialRSlength(String artificialRSlength) {
		this.artificialRSlength = artificialRSlength;
	}

	public boolean isSorted() {
		return sorted;
	}

	public void setSorted(boolean sorted) {
		this.sorted = sorted;
	}

	public SortDescription[] getSorts() {
		return sorts;
	}

	public void setSorts(SortDescription[] sorts) {
		this.sorts = sorts;
	}

	public boolean isFiltered() {
		return filtered;
	}

	public void setFiltered(boolean filtered) {
		this.filtered = filtered;
	}

	public String getFilterExpression() {
		return filterExpression;
	}

	public void setFilterExpression(String filterExpression) {
		this.filterExpression = filterExpression;
	}

	public boolean isGrouped() {
		return grouped;
	}

	public void setGrouped(boolean grouped) {
		this.grouped = grouped;
	}

	public String getGroupByExpression() {
		return groupByExpression;
	}

	public void setGroupByExpression(String groupByExpression) {
		this.groupByExpression = groupByExpression;
	}

	public boolean isGroupItems() {
		return groupItems;
	}

	public void setGroupItems(boolean groupItems) {
		this.groupItems = groupItems;
	}

	/**
	 * True for a section made from repeating table rows (rr_ ... er_).
	 */
	public boolean isDerivedFromRepeatingTableRow() {
		return derivedFromRepeatingTableRow;
	}

	public void setDerivedFromRepeatingTableRow(boolean derivedFromRepeatingTableRow) {
		this.derivedFromRepeatingTableRow = derivedFromRepeatingTableRow;
	}
}
