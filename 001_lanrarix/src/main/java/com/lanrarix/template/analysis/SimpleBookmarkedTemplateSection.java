/*
 * Keeps the bookmark name plus four offsets: the start and end of the bookmark start tag, and the
 * start and end of the bookmark end tag. All are plain setter-filled values with no ordering
 * checks between them.
 */
package com.lanrarix.template.analysis;

/**
 * A section marked by a bookmark; the positions of the bookmark start and end tags are kept so
 * that the populator can rewrite them.
 */
public class SimpleBookmarkedTemplateSection extends SimpleTemplateSection {

	private String bookmarkName;
	/**
	 * Offsets default to 0 until set, so an unset tag reads as if it were at the very start.
	 */
	private long bookmarkStartStartIdx;
	private long bookmarkStartEndIdx;
	private long bookmarkEndStartIdx;
	private long bookmarkEndEndIdx;

	public String getBookmarkName() {
		return bookmarkName;
	}

	public void setBookmarkName(String bookmarkName) {
		this.bookmarkName = bookmarkName;
	}

	/**
	 * The start tag's start offset has a setter in this class but no getter.
	 */
	public void setBookmarkStartStartIdx(long idx) {
		this.bookmarkStartStartIdx = idx;
	}

	public long getBookmarkStartEndIdx() {
		return bookmarkStartEndIdx;
	}

	public void setBookmarkStartEndIdx(long idx) {
		this.bookmarkStartEndIdx = idx;
	}

	public long getBookmarkEndStartIdx() {
		return bookmarkEndStartIdx;
	}

	public void setBookmarkEndStartIdx(long idx) {
		this.bookmarkEndStartIdx = idx;
	}

	public long getBookmarkEndEndIdx() {
		return bookmarkEndEndIdx;
	}

	public void setBookmarkEndEndIdx(long idx) {
		this.bookmarkEndEndIdx = idx;
	}
}
