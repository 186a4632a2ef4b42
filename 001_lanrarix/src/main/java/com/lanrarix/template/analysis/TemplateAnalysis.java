/*
 * Describes, read-only, what later stages need to know about one analysed template. It offers the
 * section tree through getSections, an analysis of the same kind for the styles part through
 * getStyleAnalysis, and facts and resources gathered for the template as a whole. Errors come both
 * as a flag and as a message list covering body and styles part. Style data comes as prepared
 * character text and as a registry of tags keyed by style name.
 */
package com.lanrarix.template.analysis;

import com.lanrarix.template.analysis.fontmapping.FontInfo;
import com.lanrarix.template.analysis.list.ListStyles;
import com.lanrarix.template.analysis.list.ListTree;
import com.lanrarix.template.analysis.sensitivitylabel.SensitivityLabelInfo;

import java.io.Serializable;
import java.util.HashMap;

/**
 * What the analysis of a template found: its sections (fields, repeats, conditions, tables,
 * images, lists, errors), the analysis of its styles part, and facts about the template as a
 * whole. It is stored beside the template (Java serialization).
 */
public interface TemplateAnalysis extends Serializable {

	TemplateSection[] getSections();

	/**
	 * The length of the analysed file in characters.
	 */
	long getLength();

	/**
	 * The analysis of the styles part (headers and footers), or null.
	 */
	TemplateAnalysis getStyleAnalysis();

	boolean isPdf();

	int getPdfPageCount();

	/**
	 * The MD5 (hex) of the template as it was given to the store.
	 */
	String getOriginalMD5();

	boolean isCoordinatorTemplate();

	/**
	 * True when the template or its styles part holds errors.
	 */
	boolean hasTemplateErrors();

	/**
	 * The errors found, in template order (body first, then styles); null when there are none.
	 */
	MessageAndSuggestions[] getTemplateErrorMessages();

	ExternalResources getExternalResources();

	boolean hasExternalResourcesPermisionFailures();

	FontInfo getFontInfo();

	SensitivityLabelInfo getSensitivityLabelInfo();

	/**
	 * True when the template went through an outside converter (rather than the office) on its
	 * way to ODT.
	 */
	boolean getProcessedWithExternalConverter();

	boolean hasDynamicTableStyling();

	boolean hasFieldStyleOverride();

	/**
	 * Styles the analysis made (copies of master-page paragraph styles) to be written out with the
	 * document's styles; null when there are none.
	 */
	char[] getStaticNewStyles();

	/**
	 * The styles of interest by name, each a list of its tags (XMLIndexedTag).
	 */
	HashMap getStyleRegistry();

	ListTree getListTree();

	/**
	 * The list styles of interest to the populator (those of lists that are reset), by name.
	 */
	ListStyles getListStyles();

	TextWritableSafeAreas getWritableSafeAreas();
}
