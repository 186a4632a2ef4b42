package com.lanrarix.template.population;

/**
 * Looks at each string value as data is built and may store it in another
 * form (for example as an image).
 */
public interface StringInterceptor
{
    /**
     * @return true when the value was consumed, so it is not stored as a string
     */
    boolean process(String key, String value, MutableDataProvider dp) throws StringInterceptorException;
}
