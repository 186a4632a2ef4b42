/*
 * Pairs an expression's text with the field elements it reads from the data. The lookups array is
 * shared, not copied, so entries replaced by one holder are seen by all.
 */
package com.lanrarix.template.analysis.structure;

/**
 * An expression of a template together with the data lookups it makes.
 */
public class TemplateExpression {

    private final String expression;
    private final AbstractStructureElement.FieldSectionElement[] dataLookups;

    public TemplateExpression(String expression, AbstractStructureElement.FieldSectionElement[] dataLookups) {
        this.expression = expression;
        this.dataLookups = dataLookups;
    }

    /**
     * The lookups (null when there are none). Callers may replace entries in the array.
     */
    public AbstractStructureElement.FieldSectionElement[] getDataLookups() {
        // Returns the stored array itself, which is why replacing entries in it changes this
        // expression.
        return dataLookups;
    }
}
