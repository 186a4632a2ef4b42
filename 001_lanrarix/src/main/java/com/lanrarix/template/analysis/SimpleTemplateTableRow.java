/*
 * Holds the row-level facts set for one table row: its keep-together flag, its index, and the
 * outer border styles of its first and last cells. These are plain values, false, 0 or null until
 * set.
 */
package com.lanrarix.template.analysis;

/**
 * A table row.
 */
public class SimpleTemplateTableRow extends SimpleTemplateContainer implements TemplateTableRow {

	/**
	 * Read by SimpleTemplateTableCell.spansMultipleRowsAndInNonBreakingRow on a cell's direct
	 * parent row.
	 */
	private boolean keepRowTogetherStyleSet;
	private int rowIndex;
	private String rightBorderStyle;
	private String leftBorderStyle;

	/**
	 * True when the row style keeps the row together (it may not break across pages).
	 */
	public boolean isKeepRowTogetherStyleSet() {
		return keepRowTogetherStyleSet;
	}

	public void setKeepRowTogetherStyleSet(boolean keepRowTogetherStyleSet) {
		this.keepRowTogetherStyleSet = keepRowTogetherStyleSet;
	}

	public void setRowIndex(int rowIndex) {
		this.rowIndex = rowIndex;
	}

	/**
	 * The right border of the row's last cell, which a cell takes when the columns right of it
	 * are left out; null when there is none.
	 */
	public String getRightBorderStyle() {
		return rightBorderStyle;
	}

	public void setRightBorderStyle(String rightBorderStyle) {
		this.rightBorderStyle = rightBorderStyle;
	}

	/**
	 * The left border of the row's first cell (see getRightBorderStyle).
	 */
	public String getLeftBorderStyle() {
		return leftBorderStyle;
	}

	public void setLeftBorderStyle(String leftBorderStyle) {
		this.leftBorderStyle = leftBorderStyle;
	}
}
