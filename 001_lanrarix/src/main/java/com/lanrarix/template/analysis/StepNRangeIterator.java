package com.lanrarix.template.analysis;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Lays the values of a range out in rows of stepSize columns. Across (the default) fills each row
 * left to right: 0 1 2 / 3 4 5. Down fills each column top to bottom: with 7 values and 3
 * columns, rows are 0 3 6 / 1 4 - / 2 5 -. next moves a row at a time and returns the first data
 * index of the row.
 */
public class StepNRangeIterator implements SteppableRangeIterator {

	private final int[] values;
	private final int stepSize;
	private final boolean stepDown;
	private final int rows;
	private int row = -1;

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
		this.stepSize = stepSize < 1 ? 1 : stepSize;
		this.stepDown = stepDown;
		this.rows = (values.length + this.stepSize - 1) / this.stepSize;
	}

	public boolean hasNext() {
		return row + 1 < rows;
	}

	public int next() throws NoSuchElementException {
		if (!hasNext()) {
			throw new NoSuchElementException("Attempt to read past end of iteration");
		}
		row++;
		return columnIdx(0);
	}

	public int rangeIndex() throws NoSuchElementException {
		checkStarted();
		return row;
	}

	public int dataIndex() throws NoSuchElementException {
		return columnIdx(0);
	}

	public int size() {
		return rows;
	}

	public void reset() {
		row = -1;
	}

	public int rowIdx() {
		return row;
	}

	public int rowCount() {
		return rows;
	}

	public int stepSize() {
		return stepSize;
	}

	public int columnIdx(int column) {
		checkStarted();
		if (column < 0 || column >= stepSize) {
			return -1;
		}
		int pos = stepDown ? column * rows + row : row * stepSize + column;
		return pos < values.length ? values[pos] : -1;
	}

	private void checkStarted() {
		if (row == -1) {
			throw new NoSuchElementException("Iteration has not been started");
		}
	}
}
