package com.lanrarix.template.analysis.sensitivitylabel;

/**
 * Where a DOCX keeps a sensitivity label.
 */
public enum SensitivityLabelType {
    /** A custom document property (docProps/custom.xml), named MSIP_Label_... */
    CUSTOM_PROPERTY,
    /** The label information part, docMetadata/LabelInfo.xml. */
    LABEL_INFO
}
