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

	public int getRowsSpanned() {
		return rowsSpanned;
	}

	public void setRowsSpanned(int rowsSpanned) {
		this.rowsSpanned = rowsSpanned;
	}

	/**
	 * True when the cell spans several rows and sits in a row that may not break.
	 */
	public boolean spansMultipleRowsAndInNonBreakingRow() {
		SimpleTemplateSection parent = getParentSection();
		return rowsSpanned > 1 && parent instanceof SimpleTemplateTableRow && ((SimpleTemplateTableRow) parent).isKeepRowTogetherStyleSet();
	}
}
