package com.lanrarix.template.analysis;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The links to outside resources (images, linked files) found in a template.
 */
public class ExternalResources implements Serializable {

	private final Set<String> resources = new LinkedHashSet<String>();

	public void add(String url) {
		resources.add(url);
	}

	public Iterable<String> getResources() {
		return resources;
	}

	public boolean isEmpty() {
		return resources.isEmpty();
	}
}
