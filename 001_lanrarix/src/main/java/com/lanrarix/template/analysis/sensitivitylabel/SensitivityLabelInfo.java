/*
 * Serializable holder for the sensitivity label entries found in one DOCX template.
 */
package com.lanrarix.template.analysis.sensitivitylabel;

import java.io.Serializable;

/**
 * The sensitivity labels of a DOCX template.
 */
public class SensitivityLabelInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final SensitivityLabelItem[] sensitivityLabels;

    public SensitivityLabelInfo(SensitivityLabelItem[] sensitivityLabels) {
        // The array is stored as passed, and the getter returns that same array.
        this.sensitivityLabels = sensitivityLabels;
    }

    public SensitivityLabelItem[] getSensitivityLabels() {
        return sensitivityLabels;
    }
}
