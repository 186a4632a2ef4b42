/*
 * Immutable, serializable record of one label entry. The type tells whether key is a custom
 * property name or a part name, and the XML is kept as raw text.
 */
package com.lanrarix.template.analysis.sensitivitylabel;

import java.io.Serializable;

/**
 * One sensitivity label entry of a DOCX: its kind, its key (property or part name) and its XML.
 */
public class SensitivityLabelItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private final SensitivityLabelType sensitivityLabelType;
    /**
     * For CUSTOM_PROPERTY this is the property name; for LABEL_INFO it is the part name.
     */
    private final String key;
    /**
     * The entry's XML as a string, not parsed here.
     */
    private final String sensitivityLabelXML;

    public SensitivityLabelItem(SensitivityLabelType sensitivityLabelType, String key, String sensitivityLabelXML) {
        this.sensitivityLabelType = sensitivityLabelType;
        this.key = key;
        this.sensitivityLabelXML = sensitivityLabelXML;
    }

    public SensitivityLabelType getSensitivityLabelType() {
        return sensitivityLabelType;
    }

    public String getKey() {
        return key;
    }

    public String getSensitivityLabelXML() {
        return sensitivityLabelXML;
    }
}
