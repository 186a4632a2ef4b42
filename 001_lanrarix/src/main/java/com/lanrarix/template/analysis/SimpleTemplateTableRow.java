package com.lanrarix.template.analysis;

/**
 * A table row.
 */
public class SimpleTemplateTableRow extends SimpleTemplateContainer implements TemplateTableRow {

	private boolean keepRowTogetherStyleSet;
	private int rowIndex;

	/**
	 * True when the row style keeps the row together (it may not break across pages).
	 */
	public boolean isKeepRowTogetherStyleSet() {
		return keepRowTogetherStyleSet;
	}

	public void setKeepRowTogetherStyleSet(boolean keepRowTogetherStyleSet) {
		this.keepRowTogetherStyleSet = keepRowTogetherStyleSet;
	}

	/**
	 * The position of the row within its table, from 0.
	 */
	public int getRowIndex() {
		return rowIndex;
	}

	public void setRowIndex(int rowIndex) {
		this.rowIndex = rowIndex;
	}
}
