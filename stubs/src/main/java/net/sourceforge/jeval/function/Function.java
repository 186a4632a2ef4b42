/*
 * Stand-in for the expression library's function interface (written from the engine's function
 * library, which registers its functions through it).
 */
package net.sourceforge.jeval.function;

import net.sourceforge.jeval.Evaluator;
import net.sourceforge.jeval.FunctionSignature;

/**
 * A function that expressions may call.
 */
public interface Function {

    /**
     * The function's name and parameters.
     */
    FunctionSignature getSignature();

    /**
     * Runs the function. Arguments are Double, String, Boolean or null.
     */
    Object execute(Evaluator evaluator, Object[] arguments) throws FunctionException;
}
