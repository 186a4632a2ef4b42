/*
 * A checked exception with only a message and, optionally, the underlying cause; it adds no state
 * or behaviour beyond Exception.
 */
package com.lanrarix.template.analysis.openoffice.expression;

/**
 * An expression, or a directive built on one (sort, filter, group, array), failed at population
 * time.
 */
public class ExpressionFunctionException extends Exception {

    public ExpressionFunctionException(String message) {
        super(message);
    }

    public ExpressionFunctionException(String message, Throwable cause) {
        super(message, cause);
    }
}
