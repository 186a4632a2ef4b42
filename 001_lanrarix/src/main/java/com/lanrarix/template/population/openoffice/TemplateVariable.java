/*
 * Describes a built-in variable by its name and two fixed flags: whether a template may set it,
 * and whether it refers to a place in the data. Instances cannot change after construction.
 */
package com.lanrarix.template.population.openoffice;

/**
 * A variable built into the template language, such as $idx or $this.
 */
public class TemplateVariable {

	private final String name;
	private final boolean overridable;
	private final boolean dataHierarchyRef;

	public TemplateVariable(String name, boolean overridable) {
		// Variables made this way do not refer to a place in the data.
		this(name, overridable, false);
	}

	/**
	 * @param overridable whether a template may set a variable of this name
	 * @param dataHierarchyRef whether the variable names a place in the data ($this, $parent)
	 */
	public TemplateVariable(String name, boolean overridable, boolean dataHierarchyRef) {
		this.name = name;
		this.overridable = overridable;
		this.dataHierarchyRef = dataHierarchyRef;
	}

	public String getName() {
		return name;
	}

	public boolean nameEquals(String other) {
		// An exact, case-sensitive match on the stored name.
		return name.equals(other);
	}

	public boolean canBeOverridden() {
		return overridable;
	}

	public boolean isDataHierarchyRef() {
		return dataHierarchyRef;
	}

	/**
	 * @return the bare name, without '$'
	 */
	public String toString() {
		return name;
	}
}
