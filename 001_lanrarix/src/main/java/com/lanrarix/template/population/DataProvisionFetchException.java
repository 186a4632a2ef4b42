/*
 * Unchecked so it can pass through the DataProvider methods, which declare no exceptions, while
 * keeping the cause and the object that was read.
 */
package com.lanrarix.template.population;

/**
 * Thrown through the DataProvider methods when a value exists but reading it
 * failed (for example a getter threw). It carries the object (and its class)
 * the lookup was made on.
 */
public class DataProvisionFetchException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    /**
     * Transient: after serialization the object is null, while its class, kept in the field below,
     * survives.
     */
    private final transient Object reflectedDelegate;
    private final Class reflectedDelegateClass;

    public DataProvisionFetchException(String message, Throwable cause, Class reflectedDelegateClass,
            Object reflectedDelegate)
    {
        super(message, cause);
        this.reflectedDelegateClass = reflectedDelegateClass;
        this.reflectedDelegate = reflectedDelegate;
    }

    public Class getReflectedDelegateClass()
    {
        return reflectedDelegateClass;
    }

    public Object getReflectedDelegate()
    {
        return reflectedDelegate;
    }
}
