/*
 * Value type for a template folder path. Its equals and hashCode both go through normalise, so
 * they ignore leading and trailing slashes, while toString still returns the raw path.
 */
package com.lanrarix.template.store;

import java.io.Serializable;

/**
 * The folder a template is stored in, as a '/' separated path. Leading and trailing slashes are
 * optional: "a/b", "/a/b" and "/a/b/" name the same context, and "" or "/" is the root.
 */
public class TemplateContext implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String path;

	public TemplateContext(String path) {
		this.path = path;
	}

	public String getPath() {
		return path;
	}

	/**
	 * The path with its leading and trailing slashes removed; "" for the root or a null context.
	 */
	public static String normalise(TemplateContext context) {
		// Example: "//a/b/" becomes "a/b", and "/" and "" both become "". Inner slashes, as in
		// "a//b", are kept.
		String p = (context == null || context.path == null) ? "" : context.path;
		int start = 0;
		int end = p.length();
		while (start < end && p.charAt(start) == '/') {
			start++;
		}
		while (end > start && p.charAt(end - 1) == '/') {
			end--;
		}
		return p.substring(start, end);
	}

	public boolean equals(Object obj) {
		return obj instanceof TemplateContext && normalise(this).equals(normalise((TemplateContext) obj));
	}

	public int hashCode() {
		return normalise(this).hashCode();
	}

	/**
	 * @return the path as given, so that callers can join it with a folder name
	 */
	public String toString() {
		// May be null, unlike normalise, which maps a null path to the root.
		return path;
	}
}
