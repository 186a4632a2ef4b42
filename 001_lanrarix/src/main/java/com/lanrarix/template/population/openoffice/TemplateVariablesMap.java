/*
 * Looks up built-in variables by exact name, keeping them in the order they were added.
 */
package com.lanrarix.template.population.openoffice;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Template variables by name.
 */
public class TemplateVariablesMap {

	private final Map<String, TemplateVariable> byName = new LinkedHashMap<String, TemplateVariable>();

	public void add(TemplateVariable variable) {
		// A second variable with the same name replaces the first.
		byName.put(variable.getName(), variable);
	}

	public TemplateVariable getByName(String name) {
		// A null name finds nothing and is never passed to the map.
		return name == null ? null : byName.get(name);
	}

	public boolean containsVariableName(String name) {
		return getByName(name) != null;
	}

	public boolean isOverridableVariable(String name) {
		TemplateVariable variable = getByName(name);
		// Names not in the map count as not overridable.
		return variable != null && variable.canBeOverridden();
	}
}
