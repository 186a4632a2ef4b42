/*
 * Checked failure an interceptor raises when it cannot convert a value, keeping the cause.
 */
package com.lanrarix.template.population;

public class StringInterceptorException extends Exception
{
    private static final long serialVersionUID = 1L;

    public StringInterceptorException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
