/*
 * Builds a plain-text field or comment as its text is read. The name grows through append, while
 * the start and end offsets and the history view are public for the analyser to set.
 */
package com.lanrarix.template.analysis.openoffice;

import com.lanrarix.template.analysis.SimpleTemplateSkipSection;

/**
 * A plain-text field (or comment) found in the text of a template, such as "&lt;&lt;name&gt;&gt;".
 * startIdx is the index of the first prefix character and endIdx that of the last suffix
 * character.
 */
public class CollectingPlainTextField {

    /**
     * The elements before the field's start, as seen when the field opened.
     */
    public ODFContentAnalyzer.BufferedElementList fieldStartHistoryView;
    public long startIdx;
    public long endIdx;

    private final StringBuilder name = new StringBuilder();
    private final CommentType commentType;
    private SimpleTemplateSkipSection[] skipSections;

    /**
     * The end offset is not set here; endIdx stays 0 until it is assigned.
     */
    CollectingPlainTextField(long startIdx, CommentType commentType, ODFContentAnalyzer.BufferedElementList history) {
        this.startIdx = startIdx;
        this.commentType = commentType;
        this.fieldStartHistoryView = history;
    }

    void append(String text) {
        name.append(text);
    }

    /**
     * The text between prefix and suffix, as written (XML entities are not decoded).
     */
    public String getFieldName() {
        return name.toString();
    }

    public boolean isComment() {
        // A field is a comment exactly when it was created with a comment type.
        return commentType != null;
    }

    public CommentType getCommentType() {
        return commentType;
    }

    /**
     * Markup to leave out that was found inside the field; null when there is none.
     */
    public SimpleTemplateSkipSection[] getSkipSections() {
        return skipSections;
    }
}
