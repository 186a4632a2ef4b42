/*
 * Adapts a RangeIterator to SteppableRangeIterator by passing each iteration call through and
 * treating the range as a single column. Each value is therefore its own row.
 */
package com.lanrarix.template.analysis;

import java.util.NoSuchElementException;

/**
 * A range iterator with one value per row.
 */
public class NonSteppingRangeIterator implements SteppableRangeIterator {

	private final RangeIterator iterator;

	public NonSteppingRangeIterator(RangeIterator iterator) {
		this.iterator = iterator;
	}

	public boolean hasNext() {
		return iterator.hasNext();
	}

	public int next() throws NoSuchElementException {
		return iterator.next();
	}

	public int rangeIndex() throws NoSuchElementException {
		return iterator.rangeIndex();
	}

	public int dataIndex() throws NoSuchElementException {
		return iterator.dataIndex();
	}

	public int size() {
		return iterator.size();
	}

	public void reset() {
		iterator.reset();
	}

	/**
	 * The row index is the range index, so the nth value returned lies on row n. The column is
	 * always 0 and the step is always 1.
	 */
	public int rowIdx() {
		return iterator.rangeIndex();
	}

	public int rowCount() {
		return iterator.size();
	}

	public int columnIdx() {
		return 0;
	}

	public int stepSize() {
		return 1;
	}
}
