package com.lanrarix.template.population.render;

/**
 * Gives a FieldRenderer the values of the template's variables at the field.
 */
public interface TemplateVariablesAccessor
{
    /**
     * @param name the variable name, with or without its leading '$'
     * @return the variable's value at the field, or null when it is not set
     */
    String getVariable(String name);
}
