/*
 * Stand-in for the expression library's variable resolver (written from its callers in the
 * engine).
 */
package net.sourceforge.jeval;

import net.sourceforge.jeval.function.FunctionException;

/**
 * Gives the value of each variable (data lookup) met while evaluating. A value is returned as
 * text: a number, true or false, or a string (optionally in single quotes); null for no value.
 */
public interface VariableResolver {

    /**
     * @param parentContext the function parameter the variable is passed to directly, or null
     */
    String resolveVariable(String name, ParameterContext parentContext) throws FunctionException;

    void setSubProcessingEnabled(boolean enabled);

    boolean isSubProcessingEnabled();

    /**
     * True for a resolver that only records lookups (sample data); the evaluator then visits
     * every part of the expression and ignores function failures.
     */
    boolean isSampleDataResolver();

    boolean evaluationObjectPreviouslySeen(Object evaluationObject);

    void recordEvaluationObjectSeen(Object evaluationObject);
}
