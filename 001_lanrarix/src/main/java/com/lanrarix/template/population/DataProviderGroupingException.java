package com.lanrarix.template.population;

/**
 * Checked exception for grouping failures; it carries a message only, with no cause.
 */
public class DataProviderGroupingException extends Exception
{
    private static final long serialVersionUID = 1L;

    public DataProviderGroupingException(String message)
    {
        super(message);
    }
}
