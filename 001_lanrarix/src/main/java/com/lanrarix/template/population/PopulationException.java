/*
 * Checked error from setting up a population; the cause may be null, as PopulatorFactory passes
 * it.
 */
package com.lanrarix.template.population;

/**
 * A population could not be set up.
 */
public class PopulationException extends Exception
{
    private static final long serialVersionUID = 1L;

    public PopulationException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
