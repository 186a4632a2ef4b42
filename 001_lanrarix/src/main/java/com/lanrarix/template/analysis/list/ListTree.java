/*
 * Maps each list id to the id of the list it continues. find walks this chain upward, looking for
 * one of a given set of ids.
 */
package com.lanrarix.template.analysis.list;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Which list continues which: each list id points at the list it continues.
 */
public class ListTree implements Serializable {

	private final Map<String, String> parents = new HashMap<String, String>();

	public ListTree() {
	}

	public void addChild(String id, String parentId) {
		// Null ids and self-links are ignored, and a later parent for the same id replaces the
		// earlier one.
		if (id != null && parentId != null && !id.equals(parentId)) {
			parents.put(id, parentId);
		}
	}

	/**
	 * The nearest list that the given list continues (directly or through others) and that is
	 * among the given ids, or null.
	 */
	public String find(String id, Collection<String> ids) {
		// The walk starts at the parent, so the id itself is never returned even if it is in ids.
		String current = parents.get(id);
		int guard = 0;
		// The counter stops the walk after about size+1 steps, so a cycle such as a→b→a ends with
		// null instead of looping.
		while (current != null && guard++ <= parents.size()) {
			if (ids != null && ids.contains(current)) {
				return current;
			}
			current = parents.get(current);
		}
		return null;
	}
}
