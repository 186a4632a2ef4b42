/*
 * Scans text chunks one after another for fields marked by an escaped prefix and suffix, keeping a
 * field that has not yet closed in partial so that the next chunk can finish it. Finished fields
 * queue in completed in the order they close, and next takes them. The handler calls clear where a
 * field may not continue; this drops an open field but keeps an open comment.
 */
package com.lanrarix.template.analysis.openoffice;

import com.lanrarix.template.TemplateParseException;
import com.lanrarix.util.TextBuffer;

import java.util.LinkedList;

/**
 * Finds plain-text fields in the text chunks of a template: text between the (XML-escaped)
 * prefix and suffix, such as "&amp;lt;&amp;lt;name&amp;gt;&amp;gt;". A field may run over
 * several chunks (the handler clears the collector at tags a field may not cross); a comment may
 * run over paragraphs.
 */
public class PlainTextFieldCollector {

    private final String prefix;
    private final String suffix;
    /**
     * FIFO of finished fields, filled by process and emptied by next.
     */
    private final LinkedList<CollectingPlainTextField> completed = new LinkedList<CollectingPlainTextField>();
    private CollectingPlainTextField partial;
    private boolean plainContentFound;

    public PlainTextFieldCollector(String escapedPrefix, String escapedSuffix) {
        this.prefix = escapedPrefix;
        this.suffix = escapedSuffix;
    }

    /**
     * Reads one text chunk.
     *
     * @param chunkEndIdx the index of the chunk's last character
     * @param context the handler's XML context at the chunk (not needed here), or null
     */
    public void process(TextBuffer chunk, long chunkEndIdx, Object context, ODFContentAnalyzer.BufferedElementList before, ODFContentAnalyzer.BufferedElementList after) throws TemplateParseException {
        String text = chunk.toString();
        // Index of the chunk's first character: a 10-character chunk ending at 109 starts at 100,
        // so a prefix at offset 3 starts a field at 103.
        long base = chunkEndIdx - text.length() + 1;
        int pos = 0;
        while (pos < text.length()) {
            if (partial == null) {
                int start = text.indexOf(prefix, pos);
                String plain = start == -1 ? text.substring(pos) : text.substring(pos, start);
                // Only text outside fields counts; white space alone does not set the flag, and
                // text inside a field or comment never does.
                if (plain.trim().length() > 0) {
                    plainContentFound = true;
                }
                if (start == -1) {
                    return;
                }
                int after0 = start + prefix.length();
                // A comment start right after the prefix makes this a comment, which must then
                // close with the comment suffix followed by the field suffix.
                CommentType comment = text.startsWith(CommentType.HASH.getStart(), after0) ? CommentType.HASH : null;
                partial = new CollectingPlainTextField(base + start, comment, before);
                pos = after0 + (comment == null ? 0 : comment.getStart().length());
            } else {
                String end = partial.isComment() ? partial.getCommentType().getSuffix() + suffix : suffix;
                int close = text.indexOf(end, pos);
                // With no close in this chunk, the rest of the chunk is kept and the field stays
                // partial for the next call.
                if (close == -1) {
                    partial.append(text.substring(pos));
                    return;
                }
                partial.append(text.substring(pos, close));
                // Index of the last character of the closing text: with base 100, a close at
                // offset 7 and a 2-character end, endIdx is 108.
                partial.endIdx = base + close + end.length() - 1;
                completed.add(partial);
                partial = null;
                // Scanning resumes after the close, so one chunk may hold several fields.
                pos = close + end.length();
            }
        }
    }

    /**
     * The next completed field, or null.
     */
    public CollectingPlainTextField next() {
        return completed.isEmpty() ? null : completed.removeFirst();
    }

    /**
     * Drops a field still being collected (not a comment, which may cross paragraphs).
     */
    public void clear() {
        if (partial != null && !partial.isComment()) {
            partial = null;
        }
    }

    public boolean inComment() {
        return partial != null && partial.isComment();
    }

    public CollectingPlainTextField getPartialField() {
        return partial;
    }

    /**
     * True when text other than fields (and white space) has been read.
     */
    public boolean plainContentFound() {
        return plainContentFound;
    }
}
