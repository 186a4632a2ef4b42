/*
 * Writes characters into a fixed ring and overwrites the oldest ones once it wraps.
 */
package com.lanrarix.template.population.openoffice;

/**
 * Keeps the last characters written to an output, so that its end can be
 * looked at once it is written.
 */
public class TrailingBufferProcessor {

	private final char[] ring;
	private int next;
	private boolean full;

	public TrailingBufferProcessor(int size) {
		// A size below one becomes one.
		ring = new char[Math.max(1, size)];
	}

	void add(char[] c, int off, int len) {
		for (int i = off; i < off + len; i++) {
			ring[next++] = c[i];
			if (next == ring.length) {
				next = 0;
				full = true;
			}
		}
	}

	/**
	 * @return the last characters written, at most the size given
	 */
	public String get() {
		if (!full) {
			return new String(ring, 0, next);
		}
		// Once wrapped, the oldest character is at next. With size 4 and "abcdef" written, the
		// ring holds "efcd" with next at 2, which gives "cdef".
		return new String(ring, next, ring.length - next) + new String(ring, 0, next);
	}
}
