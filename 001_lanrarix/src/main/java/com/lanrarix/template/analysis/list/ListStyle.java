/*
 * Holds a list style's XML as the text before its name value, the name, and the text after it. A
 * copy under another name joins the same head and rest around the new name.
 */
package com.lanrarix.template.analysis.list;

import java.io.Serializable;

/**
 * The XML of one list style, split around its name so that a copy can be made under another name.
 */
public class ListStyle implements Serializable {

	private final String name;
	private final String head;
	private final String rest;

	/**
	 * @param head the style's text up to its name value
	 * @param rest the style's text after its name value, to the end of the style
	 */
	public ListStyle(String name, String head, String rest) {
		this.name = name;
		this.head = head;
		this.rest = rest;
	}

	/**
	 * True when only the name is known (the style has not been read yet).
	 */
	public boolean isBlank() {
		return head == null;
	}

	public ListStyle deriveNewCopy(String newName) {
		// The copy shares head and rest, so a blank style stays blank.
		return new ListStyle(newName, head, rest);
	}

	@Override
	public String toString() {
		// A blank style prints as an empty string. Otherwise the text is head + name + rest, which
		// puts the new name in place.
		return isBlank() ? "" : head + name + rest;
	}
}
