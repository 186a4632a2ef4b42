/*
 * Immutable key that pairs a name with an optional context. equals and hashCode compare the name
 * exactly and the context through TemplateContext.normalise, which lets it key
 * CachingTemplateStore's map consistently. getFullPath and toString build a path string that
 * fromPath can split again.
 */
package com.lanrarix.template.store;

import java.io.Serializable;
import java.util.UUID;

/**
 * Names a template in a store: its name and the context (folder) it sits in. A null context is
 * the root. Two identifiers are equal when their names are equal and their contexts name the same
 * folder.
 */
public class TemplateIdentifier implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;
	private final TemplateContext context;

	public TemplateIdentifier(String name) {
		this(name, null);
	}

	public TemplateIdentifier(String name, TemplateContext context) {
		this.name = name;
		this.context = context;
	}

	/**
	 * @param path a '/' separated path, e.g. "a/b/t.docx" gives name "t.docx" in context "a/b"
	 */
	public static TemplateIdentifier fromPath(String path) {
		// Splits at the last slash only. Example: "/t.docx" gives name "t.docx" in context "", the
		// root; "a/" gives an empty name in context "a"; "t.docx" gives a null context.
		int i = path.lastIndexOf('/');
		if (i == -1) {
			return new TemplateIdentifier(path);
		}
		return new TemplateIdentifier(path.substring(i + 1), new TemplateContext(path.substring(0, i)));
	}

	/**
	 * @return an identifier, at the root, that no other template uses
	 */
	public static TemplateIdentifier createUniqueTempTemplateIdentifier() {
		return new TemplateIdentifier("tmp_" + UUID.randomUUID().toString());
	}

	public String getName() {
		return name;
	}

	public TemplateContext getContext() {
		return context;
	}

	/**
	 * @return the context path and the name joined by '/', or the name alone at a null context
	 */
	public String getFullPath() {
		// Example: context "a/b/" gives "a/b/t" and context "" gives "/t", while a null context
		// gives "t", although the last two identifiers are equal.
		if (context == null || context.getPath() == null) {
			return name;
		}
		String path = context.getPath();
		return path.endsWith("/") ? path + name : path + "/" + name;
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof TemplateIdentifier)) {
			return false;
		}
		TemplateIdentifier other = (TemplateIdentifier) obj;
		return (name == null ? other.name == null : name.equals(other.name))
				&& TemplateContext.normalise(context).equals(TemplateContext.normalise(other.context));
	}

	public int hashCode() {
		// Built from the same normalised context as equals, so equal identifiers have equal
		// hashes.
		return 31 * (name == null ? 0 : name.hashCode()) + TemplateContext.normalise(context).hashCode();
	}

	public String toString() {
		return getFullPath();
	}
}
