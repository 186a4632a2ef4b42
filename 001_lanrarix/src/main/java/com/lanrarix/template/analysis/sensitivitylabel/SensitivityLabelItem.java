package com.lanrarix.template.analysis.sensitivitylabel;

import java.io.Serializable;

/**
 * One sensitivity label (a classification such as "Confidential") carried by a document.
 */
public class SensitivityLabelItem implements Serializable {

	private final String id;
	private final String name;
	private final SensitivityLabelType type;

	public SensitivityLabelItem(String id, String name, SensitivityLabelType type) {
		this.id = id;
		this.name = name;
		this.type = type;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public SensitivityLabelType getType() {
		return type;
	}
}
