/*
 * Reuses the JSON dummy-data processor's walk unchanged and differs only in output: toString
 * converts the inherited jsonRoot to indented XML.
 */
package com.lanrarix.template.analysis.structure;

import org.json.XML;

/**
 * Generates dummy XML data for all the fields found by the template structure analysis: the same
 * values as the JSON processor, written as elements under a "data" root. A repeating section
 * becomes repeated elements of its name.
 */
public class XMLDummyDataTemplateStructureProcessor extends JSONDummyDataTemplateStructureProcessor {

    private static final String ROOT_ELEMENT = "data";

    @Override
    public String toString() {
        // The declaration is prepended because XML.toString writes elements only; 2 is the indent
        // per nesting level.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + XML.toString(jsonRoot, ROOT_ELEMENT, 2);
    }
}
