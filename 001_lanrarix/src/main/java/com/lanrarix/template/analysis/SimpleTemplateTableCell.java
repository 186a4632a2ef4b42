/*
 * Records one table cell: its style, the start and end index of the style name so that the name
 * can be overwritten, how many columns and rows it spans (1 each by default), and whether all
 * columns on either side are conditional. Finding its row relies on parent links, so the cell must
 * first be placed in the tree through addSection or setSubSections.
 */
package com.lanrarix.template.analysis;

/**
 * A table cell, with its style (when it has a named one) and the positions of the style name so
 * the populator can point the cell at a varied copy of the style.
 */
public class SimpleTemplateTableCell extends SimpleTemplateContainer {

	private TableCellStyle style;
	private long styleNameStartIdx;
	private long styleNameEndIdx;
	private int columnsSpanned = 1;
	private int rowsSpanned = 1;
	private boolean allColumnsRightConditional;
	private boolean allColumnsLeftConditional;

	public TableCellStyle getStyle() {
		return style;
	}

	public void setStyle(TableCellStyle style) {
		this.style = style;
	}

	public long getStyleNameStartIdx() {
		return styleNameStartIdx;
	}

	public void setStyleNameStartIdx(long idx) {
		this.styleNameStartIdx = idx;
	}

	public long getStyleNameEndIdx() {
		return styleNameEndIdx;
	}

	public void setStyleNameEndIdx(long idx) {
		this.styleNameEndIdx = idx;
	}

	public int getColumnsSpanned() {
		return columnsSpanned;
	}

	public void setColumnsSpanned(int columnsSpanned) {
		this.columnsSpanned = columnsSpanned;
	}

	public void setRowsSpanned(int rowsSpanned) {
		this.rowsSpanned = rowsSpanned;
	}

	/**
	 * The row the cell is in, or null.
	 */
	public SimpleTemplateTableRow getParentRow() {
		SimpleTemplateSection s = getParentSection();
		// Climbs past any non-row sections between the cell and its row. The result is null when
		// no ancestor is a row, including for a cell not yet in the tree.
		while (s != null && !(s instanceof SimpleTemplateTableRow)) {
			s = s.getParentSection();
		}
		return (SimpleTemplateTableRow) s;
	}

	/**
	 * True when the populator writes a varied copy of the cell's style.
	 */
	public boolean dynamicStylingApplies() {
		// False while no style is set.
		return style != null && style.isDynamic();
	}

	/**
	 * True when every column right of this cell is conditional, so the cell's right border is
	 * the table's right border when they are left out.
	 */
	public boolean isAllColumnsRightConditional() {
		return allColumnsRightConditional;
	}

	public void setAllColumnsRightConditional(boolean value) {
		this.allColumnsRightConditional = value;
	}

	/**
	 * True when every column left of this cell is conditional.
	 */
	public boolean isAllColumnsLeftConditional() {
		return allColumnsLeftConditional;
	}

	public void setAllColumnsLeftConditional(boolean value) {
		this.allColumnsLeftConditional = value;
	}

	/**
	 * True when the cell spans several rows and sits in a row that may not break.
	 */
	public boolean spansMultipleRowsAndInNonBreakingRow() {
		SimpleTemplateSection parent = getParentSection();
		// Looks only at the direct parent, unlike getParentRow, so the answer is false when any
		// other section lies between the cell and its row. rowsSpanned must have been set above 1.
		return rowsSpanned > 1 && parent instanceof SimpleTemplateTableRow && ((SimpleTemplateTableRow) parent).isKeepRowTogetherStyleSet();
	}
}
