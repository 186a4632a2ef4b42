/*
 * Holds everything a renderer receives for one field: its name and text, the renderer name and
 * parameters, the value with its class and the object it came from, an id, the data lineage, and
 * access to template variables. Every field is final and set once in the constructor. The arrays
 * are stored and returned as given, not copied, so a renderer that changes them changes what this
 * object returns.
 */
package com.lanrarix.template.population.render;

import com.lanrarix.template.population.DataProvider;

/**
 * What a FieldRenderer is told about the field it renders.
 */
public class FieldDetails
{
    private final String fieldName;
    private final String text;
    private final String rendererName;
    private final int rowNumber;
    private final Class<?> valueClass;
    private final Object value;
    private final Class delegateClass;
    private final Object container;
    private final String id;
    private final String[] rendererParams;
    private final DataProvider[] lineage;
    /**
     * May be null if the creator passes none; nothing here checks it.
     */
    private final TemplateVariablesAccessor variables;

    /**
     * @param rowNumber the 1-based row of the repeating table row holding the field, or -1
     * @param lineage the data providers from the field's context out to the root
     */
    public FieldDetails(String fieldName, String text, String rendererName, int rowNumber, Class<?> valueClass,
            Object value, Class delegateClass, Object container, String id, String[] rendererParams,
            DataProvider[] lineage, TemplateVariablesAccessor variables)
    {
        this.fieldName = fieldName;
        this.text = text;
        this.rendererName = rendererName;
        this.rowNumber = rowNumber;
        this.valueClass = valueClass;
        this.value = value;
        this.delegateClass = delegateClass;
        this.container = container;
        this.id = id;
        this.rendererParams = rendererParams;
        this.lineage = lineage;
        this.variables = variables;
    }

    public String getFieldName()
    {
        return fieldName;
    }

    public String getText()
    {
        return text;
    }

    public String getRendererName()
    {
        return rendererName;
    }

    public int getRowNumber()
    {
        return rowNumber;
    }

    public Class<?> getValueClass()
    {
        return valueClass;
    }

    public Object getValue()
    {
        return value;
    }

    public Class getDelegateClass()
    {
        return delegateClass;
    }

    public Object getContainer()
    {
        return container;
    }

    public String getId()
    {
        return id;
    }

    public String[] getRendererParams()
    {
        return rendererParams;
    }

    public DataProvider[] getLineage()
    {
        return lineage;
    }

    public TemplateVariablesAccessor getVariables()
    {
        return variables;
    }
}
