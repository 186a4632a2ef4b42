/*
 * Stand-in for the expression library's function exception (written from its callers in the
 * engine).
 */
package net.sourceforge.jeval.function;

/**
 * A function, or the lookup of a variable, failed.
 */
public class FunctionException extends Exception {

    public FunctionException(String message) {
        super(message);
    }

    public FunctionException(String message, Throwable cause) {
        super(message, cause);
    }
}
