/*
 * Unchecked so it can pass through the DataProvider methods, which declare no exceptions. It
 * carries no cause, only the message and the object the lookup was made on.
 */
package com.lanrarix.template.population;

/**
 * Thrown through the DataProvider methods when a key names nothing in the
 * data. It carries the object (and its class) the lookup was made on.
 */
public class DataProvisionNotFoundException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    /**
     * Transient: after serialization only the class in the next field remains, and this is null.
     */
    private final transient Object reflectedDelegate;
    private final Class reflectedDelegateClass;

    public DataProvisionNotFoundException(String message, Class reflectedDelegateClass, Object reflectedDelegate)
    {
        super(message);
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
