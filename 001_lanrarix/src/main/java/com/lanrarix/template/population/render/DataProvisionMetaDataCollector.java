/*
 * Each thread has its own collector, made on first use. The static setters and fail methods write
 * into the current thread's collector, and clear swaps in a fresh one. setNameTerm forgets the
 * earlier value but not a failure or its suggestions; those remain until clear, so clear is the
 * call that starts a clean lookup.
 */
package com.lanrarix.template.population.render;

import com.lanrarix.template.analysis.ParsedField.NameTerm;

import java.util.ArrayList;
import java.util.List;

/**
 * Records, per thread, what the last data lookup found: the value with its
 * class, the object it was read from, and whether (and why) it failed. The
 * populator reads it after each lookup to render the value or report the error.
 */
public class DataProvisionMetaDataCollector
{
    /**
     * Lookups on different threads never see each other's results, and the initial value means
     * get() never returns null.
     */
    private static final ThreadLocal<DataProvisionMetaDataCollector> CURRENT = new ThreadLocal<DataProvisionMetaDataCollector>()
    {
        @Override
        protected DataProvisionMetaDataCollector initialValue()
        {
            return new DataProvisionMetaDataCollector();
        }
    };

    private NameTerm nameTerm;
    private Object value;
    private Class<?> valueClass;
    private Class delegateClass;
    private Object container;
    private boolean failed;
    private String shortErrorMessage;
    private Throwable failureException;
    private final List<String> errorSuggestions = new ArrayList<String>();

    /**
     * Forgets the last lookup and any failure.
     */
    public static void clear()
    {
        // A new object replaces the old one, so a collector obtained from get() earlier no longer
        // receives this thread's results.
        CURRENT.set(new DataProvisionMetaDataCollector());
    }

    public static DataProvisionMetaDataCollector get()
    {
        return CURRENT.get();
    }

    public static boolean hasFailed()
    {
        // Stays true after any failure until clear, even across later setNameTerm calls.
        return get().failed;
    }

    /**
     * Starts a lookup of the term: the value of the previous lookup is forgotten.
     */
    public void setNameTerm(NameTerm nameTerm)
    {
        this.nameTerm = nameTerm;
        this.value = null;
        this.valueClass = null;
        this.delegateClass = null;
        this.container = null;
    }

    public NameTerm getNameTerm()
    {
        return nameTerm;
    }

    /**
     * Records the value a lookup found.
     *
     * @param delegateClass the class of the object the value was read from
     * @param container the object the value was read from
     */
    public static void setValue(Object value, Class<?> valueClass, Class delegateClass, Object container)
    {
        // Leaves the failure state and the suggestions as they are.
        DataProvisionMetaDataCollector c = get();
        c.value = value;
        c.valueClass = valueClass;
        c.delegateClass = delegateClass;
        c.container = container;
    }

    public Object getValue()
    {
        return value;
    }

    public Class<?> getValueClass()
    {
        return valueClass;
    }

    public Class getDelegateClass()
    {
        return delegateClass;
    }

    public Object getContainer()
    {
        return container;
    }

    public String getShortErrorMessage()
    {
        return shortErrorMessage;
    }

    public Throwable getFailureException()
    {
        return failureException;
    }

    public String[] getErrorSuggestions()
    {
        // Returns null rather than an empty array when there are none; otherwise it returns a new
        // array copied from the list.
        return errorSuggestions.isEmpty() ? null : errorSuggestions.toArray(new String[errorSuggestions.size()]);
    }

    public static void failNotFound(Class delegateClass, Object delegate, String message, String[] suggestions)
    {
        // A not-found failure has no value; the object that was searched is kept as the container.
        fail(null, null, delegateClass, delegate, message, suggestions, null);
    }

    public static void failFetchError(Class delegateClass, Object delegate, String message, String[] suggestions,
            Throwable failure)
    {
        fail(null, null, delegateClass, delegate, message, suggestions, failure);
    }

    public static void failRendererError(Object value, Class valueClass, Class delegateClass, Object container,
            String message, String[] suggestions, Throwable failure)
    {
        // Unlike the lookup failures, this keeps the value and its class.
        fail(value, valueClass, delegateClass, container, message, suggestions, failure);
    }

    public static void addErrorSuggestion(String suggestion)
    {
        get().errorSuggestions.add(suggestion);
    }

    private static void fail(Object value, Class valueClass, Class delegateClass, Object container, String message,
            String[] suggestions, Throwable failure)
    {
        DataProvisionMetaDataCollector c = get();
        c.failed = true;
        c.value = value;
        c.valueClass = valueClass;
        c.delegateClass = delegateClass;
        c.container = container;
        c.shortErrorMessage = message;
        c.failureException = failure;
        // Suggestions are added to any already recorded, not put in their place.
        if (suggestions != null)
        {
            for (String s : suggestions)
            {
                c.errorSuggestions.add(s);
            }
        }
    }
}
