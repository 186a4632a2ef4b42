/*
 * Evaluates template expressions during population. Each evaluate call builds a fresh evaluator
 * with the function library and a DataResolver. Every name the evaluator meets goes through
 * resolveVariable, which parses it with FieldParser and resolves its terms through the populator
 * against the population context. Failures become TemplateParseException; a failed template assert
 * surfaces under its own message.
 */
package com.lanrarix.template.analysis.openoffice.expression;

import com.lanrarix.template.TemplateParseException;
import com.lanrarix.template.analysis.ParsedField;
import com.lanrarix.template.analysis.openoffice.FieldParser;
import com.lanrarix.template.population.openoffice.ContentStreamPopulatorObfImpl;
import com.lanrarix.template.population.openoffice.PopulationContext;

import java.io.IOException;

import net.sourceforge.jeval.EvaluationException;
import net.sourceforge.jeval.Evaluator;
import net.sourceforge.jeval.ParameterContext;
import net.sourceforge.jeval.VariableResolver;
import net.sourceforge.jeval.function.FunctionException;

/**
 * Evaluates template expressions while a template is populated: each name in an expression is
 * looked up as a field of the data in the population context (variables included).
 */
public class LanrarixExpression {

    private final PopulationContext context;
    private final ContentStreamPopulatorObfImpl populator;

    public LanrarixExpression(PopulationContext context, ContentStreamPopulatorObfImpl populator) {
        this.context = context;
        this.populator = populator;
    }

    /**
     * An evaluator with the whole function library registered, so that parsing an expression
     * also checks its function names and argument counts.
     */
    public static Evaluator constructParsingEvaluator() {
        return ExpressionFunctions.constructParsingEvaluator();
    }

    /**
     * Whether an evaluated value counts as true: true, yes or a non-zero number (any case).
     */
    public static boolean evaluateBooleanValue(Object value) {
        // Null is false. Other text that is neither true nor yes must convert to a non-zero
        // number: YES gives true, 0.0 gives false, and text with no number gives false.
        if (value == null) {
            return false;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        String s = value.toString().trim();
        if ("true".equalsIgnoreCase(s) || "yes".equalsIgnoreCase(s)) {
            return true;
        }
        Double d = Evaluator.toNumber(s);
        return d != null && d != 0;
    }

    /**
     * The value of the expression as text (null when it has no value).
     */
    public String evaluate(String expression) throws TemplateParseException {
        // A fresh evaluator for every call, so no resolver or variable state is shared between
        // evaluations.
        Evaluator evaluator = constructParsingEvaluator();
        evaluator.setVariableResolver(new DataResolver());
        try {
            return evaluator.evaluate(expression);
        } catch (EvaluationException e) {
            Throwable cause = e.getCause();
            // Walks the whole cause chain, because the evaluator may wrap the assert failure more
            // than once.
            while (cause != null && !(cause instanceof ExpressionFunctions.AssertionFailure)) {
                cause = cause.getCause();
            }
            if (cause != null) {
                // The template author's assert message is passed on alone, without the evaluator's
                // wrapping exceptions.
                throw new TemplateParseException(cause.getMessage(), true);
            }
            // Any other failure keeps the EvaluationException as its cause.
            throw new TemplateParseException(e.getMessage(), e);
        }
    }

    public boolean evaluateBoolean(String expression) throws TemplateParseException {
        return evaluateBooleanValue(evaluate(expression));
    }

    /**
     * The value of the named field or variable; with quoteStrings, text values are given in
     * single quotes (as literals), numbers and booleans as they are.
     */
    public String resolveVariable(String name, boolean quoteStrings) throws TemplateParseException {
        Object value = lookup(name);
        if (value == null) {
            return null;
        }
        String text = value.toString();
        // Only Number and Boolean instances stay unquoted, so a String holding 42 becomes '42'.
        // Text already wrapped in single quotes is kept as is, but a lone quote (length 1) is
        // wrapped again.
        if (quoteStrings && !(value instanceof Number) && !(value instanceof Boolean)
                && !(text.startsWith("'") && text.endsWith("'") && text.length() > 1)) {
            return "'" + text + "'";
        }
        return text;
    }

    private Object lookup(String name) throws TemplateParseException {
        ParsedField field = FieldParser.parse(name, true);
        // A name that parses to no terms resolves to nothing rather than failing.
        if (field.getTerms() == null) {
            return null;
        }
        try {
            return populator.resolveTerms(false, null, field.getTerms(), context, populator.stringResolver, 0, null);
        } catch (IOException e) {
            // The IOException is wrapped with the name being looked up, so the message shows which
            // field failed.
            throw new TemplateParseException("Unable to look up \"" + name + "\"", e);
        }
    }

    /**
     * Looks up each name of an expression in the population context; text values are passed as
     * strings.
     */
    private class DataResolver implements VariableResolver {
        private boolean subProcessingEnabled = true;

        /**
         * Strings are always quoted, so field text enters the expression as a literal and is not
         * read as further expression syntax.
         */
        public String resolveVariable(String name, ParameterContext parentContext) throws FunctionException {
            try {
                return LanrarixExpression.this.resolveVariable(name, true);
            } catch (TemplateParseException e) {
                // Turned into a FunctionException because that is what the VariableResolver
                // contract allows here; the TemplateParseException stays as its cause.
                throw new FunctionException(e.getMessage(), e);
            }
        }

        public void setSubProcessingEnabled(boolean enabled) {
            this.subProcessingEnabled = enabled;
        }

        public boolean isSubProcessingEnabled() {
            return subProcessingEnabled;
        }

        public boolean isSampleDataResolver() {
            return false;
        }

        /**
         * Seen objects are never tracked; this always reports false, and
         * recordEvaluationObjectSeen does nothing.
         */
        public boolean evaluationObjectPreviouslySeen(Object evaluationObject) {
            return false;
        }

        public void recordEvaluationObjectSeen(Object evaluationObject) {
        }
    }
}
