/*
 * A cursor over data indexes that can be restarted. size counts the values in the range, and reset
 * lets the same range be walked again from its first value.
 */
package com.lanrarix.template.analysis;

import java.util.NoSuchElementException;

/**
 * Walks the data indexes selected by a range. rangeIndex counts the values returned so far from
 * 0; dataIndex is the index into the data.
 */
public interface RangeIterator {

	boolean hasNext();

	int next() throws NoSuchElementException;

	int rangeIndex() throws NoSuchElementException;

	int dataIndex() throws NoSuchElementException;

	int size();

	void reset();
}
