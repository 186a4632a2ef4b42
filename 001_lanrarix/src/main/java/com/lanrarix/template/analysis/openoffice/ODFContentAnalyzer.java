/*
 * Runs one ODF XML part through an ODFHandler and returns the resulting analysis. process creates
 * the analysis and copies external-resource details from the source analysis. It sets up the
 * handler with styles and list styles kept from earlier runs, then lets XMLStreamReader feed it
 * every tag and text chunk. Afterwards it reads those styles back. Because this state lives on the
 * analyser, parts analysed one after another with the same instance share it, so the order of
 * process calls matters. The reader gives each element up to windowSize elements of context on
 * each side, by holding that many elements of lookahead before dispatching.
 */
package com.lanrarix.template.analysis.openoffice;

import com.lanrarix.template.TemplateParseException;
import com.lanrarix.template.analysis.TemplateAnalysis;
import com.lanrarix.template.analysis.list.ListStyles;
import com.lanrarix.util.DMProperties;
import com.lanrarix.util.TextBuffer;
import com.lanrarix.util.properties.PropertiesProvider;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Analyses one XML part of an ODF file (content, styles, meta or manifest) into an
 * {@link ODFTemplateAnalysis}. The part is read as UTF-8 text, split into tags and text chunks
 * and handed element by element to an {@link ODFHandler}, together with a window of the
 * elements before and after each one.
 */
public class ODFContentAnalyzer {

    /**
     * Property that sets how many elements of context each side gets, 250 by default.
     */
    private static final String HISTORY_SIZE_KEY = "lanrarix.analyzer.history.size";
    /**
     * Property that sets the longest text chunk held before it is passed on, 4096 characters by
     * default.
     */
    private static final String CHUNK_MAX_KEY = "lanrarix.analyzer.chunk.maxInMemory";

    private final ProcessingContentFile contentFile;
    private final TemplateAnalysis sourceAnalysis;
    /**
     * Carried in and out of each process call, so that a later part can see what an earlier one
     * gathered.
     */
    private TextBuffer stylesToPromoteToStylesXml;
    private ListStyles listStylesOfInterest;
    /**
     * Handed to each new handler as it is.
     */
    private boolean skipFinalAnalysisValidation;

    /**
     * @param sourceAnalysis what was learnt of the template before (for example by converting
     *            it), whose external resources the analysis reports; may be null
     */
    public ODFContentAnalyzer(ProcessingContentFile contentFile, TemplateAnalysis sourceAnalysis) {
        this.contentFile = contentFile;
        this.sourceAnalysis = sourceAnalysis;
    }

    /**
     * Analyses the part.
     *
     * @param strict when true the first template error is thrown; otherwise errors are recorded
     *            in the analysis
     * @param plainTextPrefix the start marker of plain-text fields (such as "&lt;&lt;"), or null
     * @param plainTextSuffix the end marker of plain-text fields, or null
     * @param allowPadded whether field names may be padded with spaces (they are trimmed)
     */
    public ODFTemplateAnalysis process(InputStream in, boolean strict, String plainTextPrefix, String plainTextSuffix, boolean allowPadded, PropertiesProvider opts) throws IOException, TemplateParseException {
        ODFTemplateAnalysis analysis = new ODFTemplateAnalysis();
        // Only the external-resource details are taken from the source analysis.
        if (sourceAnalysis != null) {
            analysis.setExternalResources(sourceAnalysis.getExternalResources());
            analysis.setHasExternalResourcesPermissionFailures(sourceAnalysis.hasExternalResourcesPermisionFailures());
        }
        // A new handler is made for every part, and state carried across parts is handed to it
        // here.
        ODFHandler handler = ODFHandler.newInstance(analysis, contentFile, strict, plainTextPrefix, plainTextSuffix, allowPadded, opts);
        handler.setStylesToPromoteToStylesXml(stylesToPromoteToStylesXml);
        handler.setListStylesOfInterest(listStylesOfInterest);
        handler.setSkipFinalAnalysisValidation(skipFinalAnalysisValidation);
        new XMLStreamReader().process(in, handler);
        // Read back after the whole stream is done, so the next process call on this analyser
        // continues from it.
        stylesToPromoteToStylesXml = handler.getStylesToPromoteToStylesXml();
        listStylesOfInterest = handler.getListStylesOfInterest();
        // The analysis gets the same ListStyles object the analyser keeps, not a copy.
        analysis.setListStyles(listStylesOfInterest);
        return analysis;
    }

    public TextBuffer getStylesToPromoteToStylesXml() {
        return stylesToPromoteToStylesXml;
    }

    public void setStylesToPromoteToStylesXml(TextBuffer styles) {
        this.stylesToPromoteToStylesXml = styles;
    }

    public ListStyles getListStylesOfInterest() {
        return listStylesOfInterest;
    }

    public void setListStylesOfInterest(ListStyles listStyles) {
        this.listStylesOfInterest = listStyles;
    }

    /**
     * A tag or a text chunk, with the index of its last character.
     */
    public static class BufferedElement {
        public final boolean isTag;
        public final TextBuffer data;
        public final long endIdx;

        public BufferedElement(boolean isTag, TextBuffer data, long endIdx) {
            this.isTag = isTag;
            this.data = data;
            this.endIdx = endIdx;
        }

        public long getStartIdx() {
            // Offsets are inclusive, so for example "<p>" ending at 10 starts at 10 - 3 + 1 = 8.
            return endIdx - data.length() + 1;
        }

        @Override
        public String toString() {
            return data.toString();
        }
    }

    /**
     * A window of elements. Handlers receive their own copies and may change them.
     */
    public static class BufferedElementList implements Iterable {
        private final List<BufferedElement> elements;

        public BufferedElementList() {
            this.elements = new ArrayList<BufferedElement>();
        }

        public BufferedElementList(BufferedElementList other) {
            // Copies the list, but the elements themselves are shared with the source.
            this.elements = new ArrayList<BufferedElement>(other.elements);
        }

        /**
         * Takes at most max elements from the source, in its iteration order.
         */
        BufferedElementList(Iterable<BufferedElement> source, int max) {
            this.elements = new ArrayList<BufferedElement>();
            for (BufferedElement e : source) {
                if (elements.size() >= max) {
                    break;
                }
                elements.add(e);
            }
        }

        public int size() {
            return elements.size();
        }

        public BufferedElement get(int idx) {
            return elements.get(idx);
        }

        @Override
        public Iterator iterator() {
            return elements.iterator();
        }
    }

    /**
     * Reads an XML stream (UTF-8) into tags and text chunks and hands each to a handler with the
     * elements before it (nearest first) and after it (in document order). Text is passed as
     * written, entities included; long text is split into chunks. The stream is not closed.
     */
    public static class XMLStreamReader {

        /**
         * Both limits are read when the reader is created, and the defaults apply when the
         * property is unset.
         */
        private final int windowSize = DMProperties.getInt(HISTORY_SIZE_KEY, 250);
        private final int chunkMax = DMProperties.getInt(CHUNK_MAX_KEY, 4096);

        /**
         * Elements read but not yet handled; it also serves as the lookahead for the element at
         * its front.
         */
        private final ArrayDeque<BufferedElement> pending = new ArrayDeque<BufferedElement>();
        /**
         * Handled elements, newest first, kept to at most windowSize.
         */
        private final LinkedList<BufferedElement> history = new LinkedList<BufferedElement>();

        public XMLStreamReader() {
        }

        public void process(InputStream in, XMLComponentHandler handler) throws IOException, TemplateParseException {
            Reader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            // Starts at -1 so the first character gets index 0. The position always holds the
            // index of the last character read, counted in chars.
            long position = -1;
            StringBuilder text = new StringBuilder();
            int c;
            while ((c = reader.read()) != -1) {
                if (c == '<') {
                    // Text read before a '<' is flushed first, so elements stay in document order.
                    if (text.length() > 0) {
                        add(false, text, position, handler);
                    }
                    StringBuilder tag = new StringBuilder();
                    tag.append('<');
                    // Counts the '<' that was already read.
                    position++;
                    position = readTag(reader, tag, position);
                    add(true, tag, position, handler);
                } else {
                    text.append((char) c);
                    position++;
                    // Long text is cut into chunks of chunkMax characters, which limits how much
                    // is held in memory.
                    if (text.length() >= chunkMax) {
                        add(false, text, position, handler);
                    }
                }
            }
            if (text.length() > 0) {
                add(false, text, position, handler);
            }
            // At the end of input the remaining elements are handled with shrinking lookahead.
            while (!pending.isEmpty()) {
                dispatch(handler);
            }
            // position + 1 is the total character count. For example, 100 characters leave
            // position at 99, so finish gets 100.
            handler.finish(position + 1, new BufferedElementList(history, windowSize));
        }

        /**
         * Reads the rest of a tag (or comment, or processing instruction) up to its closing '>',
         * keeping quoted attribute values whole. Returns the position of the last character.
         */
        private long readTag(Reader reader, StringBuilder tag, long position) throws IOException {
            char quote = 0;
            int c;
            while ((c = reader.read()) != -1) {
                tag.append((char) c);
                position++;
                // The check runs only when the length is exactly 4, right after the fourth
                // character, so "<!--" switches to searching for the end of the comment.
                if (tag.length() == 4 && "<!--".contentEquals(tag)) {
                    return readUntil(reader, tag, position, "-->");
                }
                // CDATA is matched the same way, once the ninth character is read.
                if (tag.length() == 9 && "<![CDATA[".contentEquals(tag)) {
                    return readUntil(reader, tag, position, "]]>");
                }
                // A '>' inside a quoted attribute value does not end the tag, and a quote of the
                // other kind inside the value is ignored.
                if (quote != 0) {
                    if (c == quote) {
                        quote = 0;
                    }
                } else if (c == '"' || c == '\'') {
                    quote = (char) c;
                } else if (c == '>') {
                    return position;
                }
            }
            // Input that ends inside a tag returns what was read, ending at the last character.
            return position;
        }

        private long readUntil(Reader reader, StringBuilder tag, long position, String end) throws IOException {
            int c;
            while ((c = reader.read()) != -1) {
                tag.append((char) c);
                position++;
                // The end marker is checked after every character. The opening text counts too, so
                // "<!-->" already ends the comment.
                if (tag.length() >= end.length() && tag.substring(tag.length() - end.length()).equals(end)) {
                    break;
                }
            }
            return position;
        }

        private void add(boolean isTag, StringBuilder content, long endIdx, XMLComponentHandler handler) throws IOException, TemplateParseException {
            // The builder's text is copied into the element, so the builder can be cleared and
            // reused for the next element.
            pending.addLast(new BufferedElement(isTag, new TextBuffer(content.toString()), endIdx));
            content.setLength(0);
            // An element is dispatched only once more than windowSize are pending, so the one at
            // the front always has a full window after it.
            if (pending.size() > windowSize) {
                dispatch(handler);
            }
        }

        private void dispatch(XMLComponentHandler handler) throws IOException, TemplateParseException {
            BufferedElement current = pending.removeFirst();
            // Both views are separate copies, so a handler can change them without affecting the
            // reader's own history or pending queue.
            BufferedElementList before = new BufferedElementList(history, windowSize);
            BufferedElementList after = new BufferedElementList(pending, windowSize);
            if (current.isTag) {
                handler.tag(current.data, current.endIdx, before, after);
            } else {
                handler.contentChunk(current.data, current.endIdx, before, after);
            }
            // The element joins the history only after the handler has seen it, so it never
            // appears in its own before-window.
            history.addFirst(current);
            if (history.size() > windowSize) {
                history.removeLast();
            }
        }
    }
}
