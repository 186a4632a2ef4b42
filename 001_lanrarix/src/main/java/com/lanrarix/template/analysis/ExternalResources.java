/*
 * Links are held in a LinkedHashSet, so duplicates collapse and the first-seen order is kept.
 * getResources exposes the live set, not a copy.
 */
package com.lanrarix.template.analysis;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The links to outside resources (images, linked files) found in a template.
 */
public class ExternalResources implements Serializable {

	private final Set<String> resources = new LinkedHashSet<String>();

	public Iterable<String> getResources() {
		return resources;
	}
}
