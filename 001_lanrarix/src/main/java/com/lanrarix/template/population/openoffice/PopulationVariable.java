/*
 * Holds one of two forms of a variable's value, together with the context it was set in; exactly
 * one of expression and valueTerms is non-null.
 */
package com.lanrarix.template.population.openoffice;

import com.lanrarix.template.TemplateParseException;
import com.lanrarix.template.analysis.ParsedField;
import com.lanrarix.template.analysis.openoffice.expression.LanrarixExpression;

/**
 * The value a template variable was set to: either terms looked up in the
 * context the variable was set in, or an expression, evaluated there once.
 */
public class PopulationVariable {

	public final ParsedField.Expression expression;
	/**
	 * Computed once, in the constructor, and stored as text; it is null for the terms form.
	 */
	public final String expressionValue;
	public final ParsedField.NameTerm[] valueTerms;
	public final PopulationContext ctx;

	public PopulationVariable(ParsedField.Expression expression, PopulationContext ctx,
			ContentStreamPopulatorObfImpl populator) throws TemplateParseException {
		this.expression = expression;
		// Evaluation happens here, so a TemplateParseException from evaluate propagates out of the
		// constructor and no variable is made.
		this.expressionValue = new LanrarixExpression(ctx, populator).evaluate(expression.getExpressionString());
		this.valueTerms = null;
		this.ctx = ctx;
	}

	public PopulationVariable(ParsedField.NameTerm[] valueTerms, PopulationContext ctx,
			ContentStreamPopulatorObfImpl populator) throws TemplateParseException {
		this.expression = null;
		// The populator is not used in this form; the terms are kept as given.
		this.expressionValue = null;
		this.valueTerms = valueTerms;
		this.ctx = ctx;
	}
}
