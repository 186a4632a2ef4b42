/*
 * Keeps a growing buffer of template characters at absolute positions: buf holds positions
 * bufStart up to bufStart + bufLen, and pos is the next template character to copy. fill reads
 * ahead as needed, and compact discards text behind both pos and the outermost open section.
 * restartSection rewinds pos within the buffer, which is why section text is kept while a section
 * is open. Positions move forward only, except through restartSection; a position at or behind pos
 * is ignored.
 */
package com.lanrarix.template.population.openoffice;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Copies a template stream to the output by position: the template's text is
 * copied (streamTo) or passed over (skipTo) up to a position, and the
 * populator's own text is written in between. The text of a repeating section
 * is kept so that it can be read again for each repeat. Output goes to the
 * writer on top of a stack of writers.
 */
public class StreamTransferer {

	/**
	 * Text is shifted out only when at least this many characters can be dropped, so the array
	 * copy is not made on every small advance.
	 */
	private static final int COMPACT_THRESHOLD = 64 * 1024;

	private final Reader in;
	private final Deque<Writer> writers = new ArrayDeque<Writer>();
	private final Deque<long[]> sections = new ArrayDeque<long[]>();
	private char[] buf = new char[8192];
	private int bufLen;
	private long bufStart;
	private long pos;
	private boolean eof;
	private char lastChar;
	private TrailingBufferProcessor trailingBufferProcessor;

	public StreamTransferer(Reader in, final Writer out) {
		this.in = in;
		// The bottom writer copies output to out and, when a trailing buffer is set, to it as
		// well. Text written while another writer is pushed reaches neither of them this way.
		writers.push(new Writer() {
			public void write(char[] c, int off, int len) throws IOException {
				out.write(c, off, len);
				if (trailingBufferProcessor != null) {
					trailingBufferProcessor.add(c, off, len);
				}
			}

			public void flush() throws IOException {
				out.flush();
			}

			public void close() throws IOException {
				out.close();
			}
		});
	}

	/** Reads the input until it holds the text before the position, or ends. */
	private void fill(long upTo) throws IOException {
		// Reader.read may return fewer characters than asked for, so reading repeats; a full array
		// doubles, for example from 8192 to 16384.
		while (!eof && bufStart + bufLen < upTo) {
			if (bufLen == buf.length) {
				char[] bigger = new char[buf.length * 2];
				System.arraycopy(buf, 0, bigger, 0, bufLen);
				buf = bigger;
			}
			int read = in.read(buf, bufLen, buf.length - bufLen);
			if (read == -1) {
				eof = true;
			} else {
				bufLen += read;
			}
		}
	}

	/** Drops the text no longer needed: before the position and any open section. */
	private void compact() {
		// Sections are pushed at the front, so peekLast is the outermost open section, the
		// earliest text restartSection can return to. Example: with pos 100000, bufStart 0 and no
		// section, 100000 characters are dropped and bufStart becomes 100000.
		long keepFrom = sections.isEmpty() ? pos : Math.min(pos, sections.peekLast()[0]);
		int drop = (int) (keepFrom - bufStart);
		if (drop >= COMPACT_THRESHOLD) {
			System.arraycopy(buf, drop, buf, 0, bufLen - drop);
			bufLen -= drop;
			bufStart += drop;
		}
	}

	private void writeOut(char[] c, int off, int len) throws IOException {
		if (len > 0) {
			writers.peek().write(c, off, len);
			// Recorded for lastCharWrittenWasSpace; before any output it holds the char default of
			// zero, so that method answers false.
			lastChar = c[off + len - 1];
		}
	}

	/**
	 * Copies the template's text from the current position up to (not including) the position.
	 */
	public void streamTo(long position) throws IOException {
		if (position <= pos) {
			return;
		}
		fill(position);
		// If the template ends before the position, copying stops at its end and pos is set there.
		long end = Math.min(position, bufStart + bufLen);
		writeOut(buf, (int) (pos - bufStart), (int) (end - pos));
		pos = end;
		compact();
	}

	/**
	 * Moves to the position without copying the template's text.
	 */
	public void skipTo(long position) throws IOException {
		if (position <= pos) {
			return;
		}
		fill(position);
		pos = Math.min(position, bufStart + bufLen);
		compact();
	}

	/**
	 * Copies the rest of the template.
	 *
	 * @return the number of characters copied
	 */
	public long streamToEnd() throws IOException {
		long start = pos;
		do {
			// Asks for one buffer length at a time; the loop ends only once the input is exhausted
			// and every buffered character has been copied.
			streamTo(pos + buf.length);
		} while (!eof || pos < bufStart + bufLen);
		return pos - start;
	}

	public void write(char[] text) throws IOException {
		writeOut(text, 0, text.length);
	}

	public void flush() throws IOException {
		// Flushes the bottom writer, the one wrapping the output, whichever writer is on top.
		writers.peekLast().flush();
	}

	public long getCurrentPosition() {
		return pos;
	}

	public boolean lastCharWrittenWasSpace() {
		return lastChar == ' ';
	}

	/**
	 * Sends the output to the writer until it is popped.
	 */
	public void pushWriter(Writer writer) {
		writers.push(writer);
	}

	/**
	 * @return the writer popped; the output's own writer is never popped
	 */
	public Writer popWriter() {
		return writers.size() > 1 ? writers.pop() : null;
	}

	public Writer getWriter() {
		return writers.peek();
	}

	/**
	 * Keeps the section's text (the current position is its start) for restartSection.
	 *
	 * @param end the section's last position
	 */
	public void startRepeatingSection(long start, long end) {
		sections.push(new long[] { start, end });
	}

	/**
	 * Goes back to the start of the innermost repeating section, for its next repeat.
	 */
	public void restartSection() {
		// The text from this start is still buffered, because compact keeps everything from the
		// outermost section's start onward.
		pos = sections.peek()[0];
	}

	/**
	 * Ends the innermost repeating section: the position moves past its end.
	 */
	public void endRepeatingSection() throws IOException {
		long[] section = sections.pop();
		// The stored end is inclusive, so the position moves to the character after it; if pos is
		// already past that, skipTo leaves it where it is.
		skipTo(section[1] + 1);
	}

	public void setTrailingBufferProcessor(TrailingBufferProcessor trailingBufferProcessor) {
		this.trailingBufferProcessor = trailingBufferProcessor;
	}

	public TrailingBufferProcessor getTrailingBufferProcessor() {
		return trailingBufferProcessor;
	}

	/**
	 * Closes the template stream; null is allowed.
	 */
	public static void cleanup(StreamTransferer transferer) {
		if (transferer != null) {
			try {
				// Only the template reader is closed; the output writer stays open.
				transferer.in.close();
			} catch (IOException e) {
				ContentStreamPopulator.log.warn("Unable to close template stream", e);
			}
			// Releases the buffer once the reader is closed.
			transferer.buf = new char[0];
			transferer.bufLen = 0;
		}
	}
}
