package com.lanrarix.template.population;

import com.lanrarix.template.analysis.openoffice.expression.ExpressionFunctions;

import net.sourceforge.jeval.Evaluator;

/**
 * Placeholder for the population area (step 5): only what the structure extractor calls.
 */
public class PopulatorFactory
{
    private PopulatorFactory()
    {
    }

    /**
     * @return an evaluator of template expressions with the function library registered
     */
    public static Evaluator getExpressionEvaluator()
    {
        return ExpressionFunctions.constructParsingEvaluator();
    }
}
