/*
 * Extends the bookmarked section with field data: the name, the form-field flag, the span style,
 * the paragraph close and open tag sequences, and the table-row flag. The qualifier values (id,
 * renderer name and parameters, section override) are not stored. Instead they are read from the
 * parsed field details on every call, giving null when there is no parsed field or it has no
 * qualifiers. getContainingCell climbs the parent chain to the nearest table cell.
 */
package com.lanrarix.template.analysis;

/**
 * A field replaced by a value at population time. The close and open sequences hold the tags
 * needed to leave and re-enter the enclosing paragraph when the value spans paragraphs.
 */
public class SimpleTemplateField extends SimpleBookmarkedTemplateSection implements TemplateField {

	private String fieldName;
	private boolean formField;
	private String surroundingSpanStyleName;
	private String closeParaHeadingSequence;
	private String openParaHeadingSequence;
	private boolean firstFieldInTableRow;
	private String sectionNameOverride;

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	/**
	 * True when the field sits in an attribute value (form fields, links), so its value is
	 * written as attribute text.
	 */
	public boolean isFormField() {
		return formField;
	}

	public void setFormField(boolean formField) {
		this.formField = formField;
	}

	public String getSurroundingSpanStyleName() {
		return surroundingSpanStyleName;
	}

	public void setSurroundingSpanStyleName(String surroundingSpanStyleName) {
		this.surroundingSpanStyleName = surroundingSpanStyleName;
	}

	public String getCloseParaHeadingSequence() {
		return closeParaHeadingSequence;
	}

	public void setCloseParaHeadingSequence(String closeParaHeadingSequence) {
		this.closeParaHeadingSequence = closeParaHeadingSequence;
	}

	public String getOpenParaHeadingSequence() {
		return openParaHeadingSequence;
	}

	public void setOpenParaHeadingSequence(String openParaHeadingSequence) {
		this.openParaHeadingSequence = openParaHeadingSequence;
	}

	public void setFirstFieldInTableRow(boolean firstFieldInTableRow) {
		this.firstFieldInTableRow = firstFieldInTableRow;
	}

	/**
	 * The section qualifier of the field ({section=...}), which renames an enclosing list item.
	 */
	public String getSectionNameOverride() {
		// A held override takes precedence. Otherwise the value falls back to the parsed field's
		// section qualifier, which is null when either the field or its qualifiers are missing.
		if (sectionNameOverride != null) {
			return sectionNameOverride;
		}
		ParsedField f = getParsedFieldDetails();
		return f == null || f.getQualifiers() == null ? null : f.getQualifiers().getSectionOverride();
	}

	public String getId() {
		ParsedField f = getParsedFieldDetails();
		return f == null || f.getQualifiers() == null ? null : f.getQualifiers().getId();
	}

	public String getRendererName() {
		ParsedField f = getParsedFieldDetails();
		return f == null || f.getQualifiers() == null ? null : f.getQualifiers().getRendererName();
	}

	public String[] getRendererParams() {
		ParsedField f = getParsedFieldDetails();
		return f == null || f.getQualifiers() == null ? null : f.getQualifiers().getRendererParams();
	}

	public SimpleTemplateTableCell getContainingCell() {
		SimpleTemplateSection s = getParentSection();
		// Climbs the parent links until it reaches a table cell or runs out of parents. The result
		// is null when the field lies in no cell, since casting null yields null.
		while (s != null && !(s instanceof SimpleTemplateTableCell)) {
			s = s.getParentSection();
		}
		return (SimpleTemplateTableCell) s;
	}

	public boolean isHyperlink() {
		// getParsedFieldDetails is called twice. The null test guards the second call, so the
		// result is false whenever there are no parsed details.
		return getParsedFieldDetails() != null && getParsedFieldDetails().isHyperlink();
	}

	public boolean isHtmlRef() {
		return getParsedFieldDetails() != null && getParsedFieldDetails().isHtmlInjectLookupRef();
	}
}
