package com.lanrarix.template.analysis;

/**
 * A range iterator that also lays the values out in rows of stepSize columns (the :stepN
 * directive). Values are still returned one at a time; rowIdx and columnIdx tell where the current
 * one sits.
 */
public interface SteppableRangeIterator extends RangeIterator {

	/** The row of the current value, from 0. */
	int rowIdx();

	/** The number of rows. */
	int rowCount();

	/** The column of the current value, from 0. */
	int columnIdx();

	/** The number of columns in a row. */
	int stepSize();
}
