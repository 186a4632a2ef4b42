/*
 * Collects writable areas during analysis through add, then answers position lookups. Each lookup
 * sorts the list by start offset first, but only when something was added since the last sort. The
 * finished flag is the state shared between add, finish and the lookups. Both lookups scan in
 * start order and return the first match.
 */
package com.lanrarix.template.analysis;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The places in a template where text (such as an error message) may be written without breaking
 * the XML: inside a paragraph or span, or at a paragraph boundary.
 */
public class TextWritableSafeAreas implements Serializable {

	private final List<ParagraphMapItem> areas = new ArrayList<ParagraphMapItem>();
	/**
	 * Set to false by every add, so the next lookup sorts the list again before searching.
	 */
	private boolean finished;

	/**
	 * Records an area from start to end (end exclusive).
	 */
	public void add(long startIdx, long endIdx, boolean inSpan, boolean inFrame, boolean inShape, boolean paragraphBoundary) {
		areas.add(new ParagraphMapItem(startIdx, endIdx, inSpan, inFrame, inShape, paragraphBoundary));
		finished = false;
	}

	/**
	 * Orders the areas by start, once all have been added.
	 */
	public void finish() {
		Collections.sort(areas, new Comparator<ParagraphMapItem>() {
			public int compare(ParagraphMapItem a, ParagraphMapItem b) {
				// Compares the long offsets directly rather than subtracting them, because a
				// difference cast to int could overflow and flip the sign.
				return a.startIdx < b.startIdx ? -1 : a.startIdx > b.startIdx ? 1 : 0;
			}
		});
		finished = true;
	}

	/**
	 * The area holding the position, or null.
	 */
	public ParagraphMapItem getWritableLocation(long position) {
		if (!finished) {
			finish();
		}
		for (ParagraphMapItem item : areas) {
			// Both ends are counted here, so a position equal to endIdx still matches. When areas
			// overlap, the one with the earliest start wins.
			if (item.startIdx <= position && position <= item.endIdx) {
				return item;
			}
		}
		return null;
	}

	/**
	 * The first area that starts at or after the position and no later than the limit, or null.
	 */
	public ParagraphMapItem getNextWritableLocation(long position, long limit) {
		if (!finished) {
			finish();
		}
		for (ParagraphMapItem item : areas) {
			// The list is sorted, so the first match is the earliest start in [position, limit].
			// For example, with areas starting at 5, 12 and 30, position 10 with limit 20 gives
			// the area at 12.
			if (item.startIdx >= position && item.startIdx <= limit) {
				return item;
			}
		}
		return null;
	}

	/**
	 * One writable area.
	 */
	public static class ParagraphMapItem implements Serializable {
		private final long startIdx;
		private final long endIdx;
		private final boolean inSpan;
		private final boolean inFrame;
		private final boolean inShape;
		private final boolean paragraphBoundary;

		public ParagraphMapItem(long startIdx, long endIdx, boolean inSpan, boolean inFrame, boolean inShape, boolean paragraphBoundary) {
			this.startIdx = startIdx;
			this.endIdx = endIdx;
			this.inSpan = inSpan;
			this.inFrame = inFrame;
			this.inShape = inShape;
			this.paragraphBoundary = paragraphBoundary;
		}

		public long getStartIdx() {
			return startIdx;
		}

		public boolean isInSpan() {
			return inSpan;
		}

		public boolean hasFrameAncestor() {
			return inFrame;
		}

		public boolean hasShapeAncestor() {
			return inShape;
		}

		/**
		 * True at a paragraph boundary, where written text needs a paragraph of its own.
		 */
		public boolean requiresArtificialParagraph() {
			return paragraphBoundary;
		}
	}
}
