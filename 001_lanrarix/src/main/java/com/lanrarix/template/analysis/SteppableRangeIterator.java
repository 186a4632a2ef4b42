package com.lanrarix.template.analysis;

/**
 * A range iterator that lays the values out in rows of stepSize columns (the :stepN directive):
 * each call to next moves to the next row, and columnIdx picks the value within it.
 */
public interface SteppableRangeIterator extends RangeIterator {

	/** The current row, from 0. */
	int rowIdx();

	/** The number of rows. */
	int rowCount();

	/** The number of columns in a row. */
	int stepSize();

	/**
	 * The data index at the given column of the current row, or -1 when the range has no value
	 * there.
	 */
	int columnIdx(int column);
}
