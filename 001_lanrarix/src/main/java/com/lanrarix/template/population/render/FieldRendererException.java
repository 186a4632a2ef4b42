/*
 * Checked error a FieldRenderer throws when it cannot render a field, with or without the
 * underlying cause.
 */
package com.lanrarix.template.population.render;

public class FieldRendererException extends Exception
{
    private static final long serialVersionUID = 1L;

    public FieldRendererException(String message)
    {
        super(message);
    }

    public FieldRendererException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
