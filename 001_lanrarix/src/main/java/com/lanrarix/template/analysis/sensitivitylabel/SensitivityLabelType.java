package com.lanrarix.template.analysis.sensitivitylabel;

/**
 * Where a sensitivity label is held in a document.
 */
public enum SensitivityLabelType {
	DOCUMENT_PROPERTY,
	METADATA
}
