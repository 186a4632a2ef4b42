/*
 * Answers a renderer's request for a template variable by turning the name into a field
 * expression. It resolves that expression through the populator, in the population context and for
 * the field the accessor was made with.
 */
package com.lanrarix.template.population.openoffice;

import com.lanrarix.template.TemplateParseException;
import com.lanrarix.template.analysis.TemplateField;
import com.lanrarix.template.analysis.openoffice.FieldParser;
import com.lanrarix.template.population.render.TemplateVariablesAccessor;

import java.io.IOException;

/**
 * Gives a renderer the template variables as they stand at the field being rendered.
 */
public class PopulationContextTemplateVariablesAccessor implements TemplateVariablesAccessor {

	private final PopulationContext context;
	private final ContentStreamPopulatorObfImpl populator;
	private final TemplateField field;

	public PopulationContextTemplateVariablesAccessor(PopulationContext context, ContentStreamPopulatorObfImpl populator,
			TemplateField field) {
		this.context = context;
		this.populator = populator;
		this.field = field;
	}

	public String getVariable(String name) {
		// A leading '$' is optional: "$idx" and "idx" both become the bare "idx" before the prefix
		// is added.
		String bare = name.startsWith("$") ? name.substring(1) : name;
		try {
			// the forgiving form, so a variable not set reads as no value
			ContentStreamPopulatorObfImpl.ValueAndContext value = populator.resolveValueAndContext(FieldParser.parse("$?" + bare)
					.getLastTerm(), context, field.getParsedFieldDetails().getOriginalFieldText(), field);
			return value == null ? null : value.getValue();
		} catch (TemplateParseException e) {
			return null;
		} catch (IOException e) {
			return null;
		}
	}
}
