package com.lanrarix.template.analysis.fontmapping;

import java.io.Serializable;
import java.util.Set;
import java.util.TreeSet;

/**
 * The fonts a document uses and those that had to be replaced because they are not installed.
 */
public class FontInfo implements Serializable {

	private final Set<String> usedFonts = new TreeSet<String>();
	private final Set<String> missingFonts = new TreeSet<String>();

	public void addUsedFont(String name) {
		usedFonts.add(name);
	}

	public void addMissingFont(String name) {
		missingFonts.add(name);
	}

	public Set<String> getUsedFonts() {
		return usedFonts;
	}

	public Set<String> getMissingFonts() {
		return missingFonts;
	}

	public boolean hasMissingFonts() {
		return !missingFonts.isEmpty();
	}
}
