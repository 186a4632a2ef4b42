package com.lanrarix.template.population;

/**
 * Checked exception that DataProviderKeyParser throws, quoting the whole key and the part at
 * fault.
 */
public class DataProviderKeyException extends Exception
{
    private static final long serialVersionUID = 1L;

    public DataProviderKeyException(String message)
    {
        super(message);
    }
}
