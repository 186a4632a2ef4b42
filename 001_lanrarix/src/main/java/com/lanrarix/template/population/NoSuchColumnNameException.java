/*
 * Checked error for a grouping that names a column absent from the result set.
 */
package com.lanrarix.template.population;

public class NoSuchColumnNameException extends Exception
{
    private static final long serialVersionUID = 1L;

    public NoSuchColumnNameException(String message)
    {
        super(message);
    }
}
