/*
 * Stand-in for the expression library's evaluation exception (written from its callers in the
 * engine; the served library's package form differs, see Evaluator).
 */
package net.sourceforge.jeval;

/**
 * An expression could not be parsed or evaluated.
 */
public class EvaluationException extends Exception {

    public EvaluationException(String message) {
        super(message);
    }

    public EvaluationException(String message, Throwable cause) {
        super(message, cause);
    }
}
