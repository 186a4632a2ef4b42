/*
 * Records three facts about one table as flags, each false until the analysis calls its setter.
 * Beyond these flags, the table is a plain container of sub-sections.
 */
package com.lanrarix.template.analysis;

/**
 * A table. After analysis it knows whether it holds fields, cells with styles that the populator
 * may vary, and rows that may not break but are spanned by merged cells.
 */
public class SimpleTemplateTable extends SimpleTemplateContainer implements TemplateTable {

	private boolean fields;
	private boolean dynamicStyling;
	private boolean mergedNonBreakingRows;

	public boolean hasFields() {
		return fields;
	}

	public void setHasFields(boolean fields) {
		this.fields = fields;
	}

	public boolean hasDynamicStyling() {
		return dynamicStyling;
	}

	public void setHasDynamicStyling(boolean dynamicStyling) {
		this.dynamicStyling = dynamicStyling;
	}

	public boolean hasMergedNonBreakingRows() {
		return mergedNonBreakingRows;
	}

	public void setHasMergedNonBreakingRows(boolean mergedNonBreakingRows) {
		this.mergedNonBreakingRows = mergedNonBreakingRows;
	}
}
