/*
 * Reads every value out of the given range iterator once, after resetting it, and works out the
 * whole layout up front. next, dataIndex, rowIdx and columnIdx are then plain array lookups.
 * position starts at -1 and reset returns it there; the index methods throw until next has been
 * called.
 */
package com.lanrarix.template.analysis;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Lays the values of a range out in rows of stepSize columns and returns them row by row. Across
 * (the default) fills each row left to right: 0 1 2 / 3 4 5 / 6. Down fills the columns top to
 * bottom, the first columns taking the extra values, so that only the last row is short: with 7
 * values and 3 columns the rows are 0 3 5 / 1 4 6 / 2.
 */
public class StepNRangeIterator implements SteppableRangeIterator {

	private final int[] values;
	private final int stepSize;
	private final int rows;
	/** for each position in visiting order: the index into values, the row and the column */
	private final int[][] order;
	private int position = -1;

	public StepNRangeIterator(RangeIterator iterator, int stepSize, boolean stepDown) {
		List<Integer> list = new ArrayList<Integer>();
		iterator.reset();
		while (iterator.hasNext()) {
			list.add(iterator.next());
		}
		values = new int[list.size()];
		for (int i = 0; i < values.length; i++) {
			values[i] = list.get(i);
		}
		// A step size below 1 is treated as 1, giving one value per row.
		this.stepSize = stepSize < 1 ? 1 : stepSize;
		// Rounds up: 7 values in 3 columns give 3 rows, and no values give 0 rows and an empty
		// order.
		this.rows = (values.length + this.stepSize - 1) / this.stepSize;
		// Counts the values in the last row: 7 - 2 * 3 = 1. It equals stepSize when the values
		// fill the rows exactly.
		int lastRowLength = values.length - (rows - 1) * this.stepSize;
		order = new int[values.length][];
		int pos = 0;
		for (int row = 0; row < rows; row++) {
			for (int col = 0; col < this.stepSize && pos < values.length; col++) {
				if (row == rows - 1 && col >= lastRowLength) {
					break;
				}
				int valueIdx;
				if (stepDown) {
					// columns before this one hold rows values each, or rows - 1 past the short row
					valueIdx = col * rows - Math.max(0, col - lastRowLength) + row;
				} else {
					valueIdx = row * this.stepSize + col;
				}
				order[pos++] = new int[]{valueIdx, row, col};
			}
		}
	}

	public boolean hasNext() {
		return position + 1 < values.length;
	}

	public int next() throws NoSuchElementException {
		if (!hasNext()) {
			throw new NoSuchElementException("Attempt to read past end of iteration");
		}
		position++;
		return dataIndex();
	}

	public int rangeIndex() throws NoSuchElementException {
		checkStarted();
		// The position in visiting order; in a down layout this can differ from the value's place
		// in the range.
		return position;
	}

	public int dataIndex() throws NoSuchElementException {
		checkStarted();
		return values[order[position][0]];
	}

	public int size() {
		return values.length;
	}

	public void reset() {
		position = -1;
	}

	public int rowIdx() {
		checkStarted();
		return order[position][1];
	}

	public int rowCount() {
		return rows;
	}

	public int columnIdx() {
		checkStarted();
		return order[position][2];
	}

	public int stepSize() {
		return stepSize;
	}

	private void checkStarted() {
		if (position == -1) {
			throw new NoSuchElementException("Iteration has not been started");
		}
	}
}
