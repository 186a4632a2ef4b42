/*
 * Keeps the tree of sections built while one part is analysed: root is its top and current is the
 * section that new ones are added to. startSection pushes a section as current and endSection pops
 * back to its parent, so these calls must nest. addSection and addSkipSection add finished
 * sections without moving current. Errors always go to the root, and wrapOverlapped and
 * getPreviousSiblingSection adjust or read the tree after it is built.
 */
package com.lanrarix.template.analysis.openoffice;

import com.lanrarix.template.TemplateParseException;
import com.lanrarix.template.analysis.SimpleTemplateConditionalSection;
import com.lanrarix.template.analysis.SimpleTemplateImage;
import com.lanrarix.template.analysis.SimpleTemplateRepeatableSection;
import com.lanrarix.template.analysis.SimpleTemplateSection;
import com.lanrarix.template.analysis.SimpleTemplateSkipSection;
import com.lanrarix.template.analysis.TemplateErrorSection;
import com.lanrarix.template.analysis.TemplateNamedSection;
import com.lanrarix.template.analysis.TemplateSection;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * Builds the section tree while a part is analysed: sections are started (and become the current
 * section), added whole to the current section, or ended.
 */
public class SectionManager {

    private SimpleTemplateSection root;
    private SimpleTemplateSection current;
    private boolean errors;
    /**
     * Sections whose end is fixed when they are started, compared by identity; endSection removes
     * each one, so the set holds only sections still open.
     */
    private final Set<SimpleTemplateSection> keepEnds = Collections.newSetFromMap(new IdentityHashMap<SimpleTemplateSection, Boolean>());

    public SectionManager() {
    }

    /**
     * Adds the section to the current one and makes it current.
     */
    public void startSection(SimpleTemplateSection section) {
        startSection(section, false, false);
    }

    /**
     * Adds the section to the current one and makes it current.
     *
     * @param adoptEnclosed when true, sections already in the current one that lie at or after
     *            the new section's start are moved into it
     * @param keepEnd when true the end already set on the section is kept when it is ended
     */
    public void startSection(SimpleTemplateSection section, boolean adoptEnclosed, boolean keepEnd) {
        // Recorded before the root check, so the root can keep its end as well.
        if (keepEnd) {
            keepEnds.add(section);
        }
        // The first section started becomes the root; later ones nest under whichever section is
        // current.
        if (current == null) {
            root = section;
            current = section;
            return;
        }
        if (adoptEnclosed) {
            // Example: if current holds children starting at 10, 40 and 70 and the new section
            // starts at 40, the children at 40 and 70 move into it; their ends are not checked.
            TemplateSection[] siblings = current.getSubSections();
            for (TemplateSection s : siblings) {
                if (s.getStartIndex() >= section.getStartIndex() && s != section && s instanceof SimpleTemplateSection) {
                    current.removeSection((SimpleTemplateSection) s);
                    section.addSection((SimpleTemplateSection) s);
                }
            }
        }
        current.addSection(section);
        current = section;
    }

    /**
     * Adds a complete section, ending at endIdx, to the current section.
     */
    public void addSection(SimpleTemplateSection section, long endIdx, ODFContentAnalyzer.BufferedElementList before) {
        addSection(section, endIdx, false, before);
    }

    /**
     * Adds a complete section, ending at endIdx, to the current section.
     */
    public void addSection(SimpleTemplateSection section, long endIdx, boolean structural, ODFContentAnalyzer.BufferedElementList before) {
        // The end is set before the open-section check; adding before any startSection throws
        // IllegalStateException.
        section.setEndIndex(endIdx);
        if (current == null) {
            throw new IllegalStateException("No section open to add to");
        }
        current.addSection(section);
    }

    /**
     * Ends the current section at endIdx and returns it; its parent becomes current.
     *
     * @param expected the class the current section must have, or null for any
     */
    public TemplateSection endSection(Class expected, long endIdx, ODFContentAnalyzer.BufferedElementList before) throws TemplateParseException {
        return endSection(expected, endIdx, false, before);
    }

    /**
     * Ends the current section at endIdx and returns it; its parent becomes current.
     *
     * @param expected the class the current section must have, or null for any
     */
    public TemplateSection endSection(Class expected, long endIdx, boolean structural, ODFContentAnalyzer.BufferedElementList before) throws TemplateParseException {
        if (current == null) {
            throw new TemplateParseException("There is no section to end");
        }
        if (expected != null && !expected.isInstance(current)) {
            // The name shown is the field's original text, else the section name, else a phrase
            // made from the class name.
            String what = current.getParsedFieldDetails() != null ? "\"" + current.getParsedFieldDetails().getOriginalFieldText() + "\""
                    : current instanceof TemplateNamedSection ? "\"" + ((TemplateNamedSection) current).getSectionName() + "\"" : describe(current);
            String[] suggestions;
            if (current instanceof SimpleTemplateRepeatableSection || current instanceof SimpleTemplateConditionalSection) {
                suggestions = new String[]{"Make sure " + what + " is ended before the end of the " + describe(expected) + " it starts in"};
            } else {
                suggestions = new String[]{"Check that your section starts and ends match"};
            }
            // Example: a repeatable section still current when a SimpleTemplateTableCell is
            // expected gives a message ending "where the table cell ends", with the suggestion to
            // end it before the end of the table cell.
            throw new TemplateParseException("Section " + what + " is not ended where the " + describe(expected) + " ends", suggestions, current.getStartIndex());
        }
        SimpleTemplateSection ended = current;
        // remove returns true only for a section started with keepEnd; that section's preset end
        // then stands.
        if (!keepEnds.remove(ended)) {
            ended.setEndIndex(endIdx);
        }
        // Once ended, the root stays current, so current never becomes null after the first start.
        if (ended != root) {
            current = ended.getParentSection();
        }
        return ended;
    }

    /**
     * Turns a class, or an object's class, into lower-case words: SimpleTemplateRepeatableSection
     * drops SimpleTemplate, leaving RepeatableSection, and becomes "repeatable section".
     */
    private static String describe(Object o) {
        Class c = o instanceof Class ? (Class) o : o.getClass();
        String name = c.getSimpleName().replace("SimpleTemplate", "").replace("Template", "");
        StringBuilder sb = new StringBuilder();
        for (char ch : name.toCharArray()) {
            if (Character.isUpperCase(ch) && sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(Character.toLowerCase(ch));
        }
        return sb.toString();
    }

    /**
     * Adds a skip section over start..end to the current section, unless a skip section there
     * already covers that range (then null is returned).
     */
    public SimpleTemplateSkipSection addSkipSection(long startIdx, long endIdx) {
        // Only direct children of current are checked. Example: with a skip over 100..150, a
        // request for 110..140 returns null, but a request for 90..140 is added.
        for (TemplateSection s : current.getSubSections()) {
            if (s instanceof SimpleTemplateSkipSection && s.getStartIndex() <= startIdx && s.getEndIndex() >= endIdx) {
                return null;
            }
        }
        SimpleTemplateSkipSection skip = new SimpleTemplateSkipSection();
        skip.setStartIndex(startIdx);
        skip.setEndIndex(endIdx);
        current.addSection(skip);
        return skip;
    }

    public SimpleTemplateSection getCurrentSection() {
        return current;
    }

    public TemplateSection getRootSection() {
        return root;
    }

    public boolean hasErrors() {
        return errors;
    }

    /**
     * Errors are kept at the top of the tree.
     */
    public void addErrorSection(TemplateErrorSection section) {
        // The root is used rather than current so the error collectors find errors at the top,
        // wherever analysis stopped; a start must have set the root first.
        errors = true;
        root.addSection(section);
    }

    /**
     * Once an image's extent is final (it may end at a bookmark after its frame), the sections
     * after it in its parent that it now covers are moved into it.
     */
    public void wrapOverlapped(SimpleTemplateImage image) {
        SimpleTemplateSection parent = image.getParentSection();
        if (parent == null) {
            return;
        }
        // Only siblings after the image are considered, and only those that image.encapsulates
        // reports as covered.
        boolean after = false;
        for (TemplateSection s : parent.getSubSections()) {
            if (s == image) {
                after = true;
            } else if (after && image.encapsulates(s) && s instanceof SimpleTemplateSection) {
                parent.removeSection((SimpleTemplateSection) s);
                image.addSection((SimpleTemplateSection) s);
            }
        }
    }

    /**
     * The section before this one in its parent, or null.
     */
    public static SimpleTemplateSection getPreviousSiblingSection(SimpleTemplateSection section) {
        SimpleTemplateSection parent = section.getParentSection();
        if (parent == null) {
            return null;
        }
        TemplateSection[] siblings = parent.getSubSections();
        // The loop starts at 1 because the first child has no previous sibling; null is also
        // returned when the section is not among its parent's children.
        for (int i = 1; i < siblings.length; i++) {
            if (siblings[i] == section) {
                return (SimpleTemplateSection) siblings[i - 1];
            }
        }
        return null;
    }
}
