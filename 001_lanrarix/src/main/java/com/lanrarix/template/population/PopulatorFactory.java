/*
 * Static entry point that checks a template can be populated and hands back a new ODF populator
 * worker, and also gives access to the expression evaluator. getPopulator and returnPopulator form
 * a get and give-back pair, though giving back does nothing since every call makes a new worker.
 */
package com.lanrarix.template.population;

import com.lanrarix.template.Template;
import com.lanrarix.template.analysis.openoffice.expression.LanrarixExpression;
import com.lanrarix.template.population.openoffice.ODFExplodedTemplatePopulator;
import com.lanrarix.util.pipeline.DataWorker;

import net.sourceforge.jeval.Evaluator;

/**
 * Hands out the worker that populates a template.
 */
public class PopulatorFactory
{
    private PopulatorFactory()
    {
    }

    /**
     * @throws PopulationException when the template cannot be populated
     */
    public static DataWorker getPopulator(Template template, DataProvider dp) throws PopulationException
    {
        // A template without an analysis is refused here, before any worker exists; the exception
        // carries no cause.
        if (template == null || template.getAnalysis() == null)
        {
            throw new PopulationException("The template has no analysis to populate from", null);
        }
        // A new worker on every call, so no worker state is shared between tasks.
        return new ODFExplodedTemplatePopulator();
    }

    /**
     * Gives back a worker from getPopulator; null is allowed.
     */
    public static void returnPopulator(DataWorker populator)
    {
        // each populator serves one task, there is nothing to give back
    }

    /**
     * @return an evaluator of template expressions with the function library registered
     */
    public static Evaluator getExpressionEvaluator()
    {
        // Building the evaluator is left to LanrarixExpression; callers get its result as is.
        return LanrarixExpression.constructParsingEvaluator();
    }
}
