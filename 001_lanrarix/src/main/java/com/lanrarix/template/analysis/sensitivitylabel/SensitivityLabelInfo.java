package com.lanrarix.template.analysis.sensitivitylabel;

import java.io.Serializable;

/**
 * The sensitivity labels of a document, kept so they can be put back after conversion.
 */
public class SensitivityLabelInfo implements Serializable {

	private final SensitivityLabelItem[] sensitivityLabels;

	public SensitivityLabelInfo(SensitivityLabelItem[] sensitivityLabels) {
		this.sensitivityLabels = sensitivityLabels;
	}

	public SensitivityLabelItem[] getSensitivityLabels() {
		return sensitivityLabels;
	}
}
