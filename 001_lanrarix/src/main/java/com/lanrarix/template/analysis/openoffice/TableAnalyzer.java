/*
 * Runs once for each ended table, over the rows found directly in it or in its non-table sections.
 * analyze sets row indices and the merged-row and dynamic-styling flags, and pairs row-start and
 * row-end markers with a stack. It then builds each pair's section through makeRowSection, applies
 * column conditions with makeConditionalColumns, and finally records whether any field remains.
 * Nested tables are never searched, so their markers are left for their own run. Errors come out
 * as TemplateParseException carrying the offending marker's start index.
 */
package com.lanrarix.template.analysis.openoffice;

import com.lanrarix.template.TemplateParseException;
import com.lanrarix.template.analysis.ParsedField;
import com.lanrarix.template.analysis.SimpleTemplateConditionalSection;
import com.lanrarix.template.analysis.SimpleTemplateContainer;
import com.lanrarix.template.analysis.SimpleTemplateRepeatableSection;
import com.lanrarix.template.analysis.SimpleTemplateSection;
import com.lanrarix.template.analysis.SimpleTemplateSkipSection;
import com.lanrarix.template.analysis.SimpleTemplateTable;
import com.lanrarix.template.analysis.SimpleTemplateTableCell;
import com.lanrarix.template.analysis.SimpleTemplateTableRow;
import com.lanrarix.template.analysis.TableCellStyle;
import com.lanrarix.template.analysis.TemplateField;
import com.lanrarix.template.analysis.TemplateSection;
import com.lanrarix.template.analysis.TemplateTableColumn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Completes the analysis of a table once it has ended: rows between a repeating-row (rr_) or
 * conditional-row (cr_) field and the matching row-end (er_) field become a repeating or
 * conditional section, a conditional-column (cc_) field makes the cells of its column (and the
 * column's definition) conditional, the marker fields are left out of the output, and the table's
 * flags are set.
 */
public class TableAnalyzer {

    private TableAnalyzer() {
    }

    public static void analyze(SimpleTemplateTable table, HashMap<String, TableCellStyle> cellStyles, boolean noTableRowAlternateOutsideTable) throws TemplateParseException {
        List<SimpleTemplateTableRow> rows = new ArrayList<SimpleTemplateTableRow>();
        // Rows in the order the tree holds them; each row's position in this list becomes its row
        // index.
        collectRows(table, rows);
        boolean merged = false;
        boolean dynamic = false;
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).setRowIndex(i);
            for (TemplateSection s : rows.get(i).getSubSections()) {
                if (s instanceof SimpleTemplateTableCell) {
                    SimpleTemplateTableCell cell = (SimpleTemplateTableCell) s;
                    // One matching cell anywhere in the table is enough to set either flag.
                    merged |= cell.spansMultipleRowsAndInNonBreakingRow();
                    dynamic |= cell.getStyle() != null && cell.getStyle().isDynamic();
                }
            }
        }
        table.setHasMergedNonBreakingRows(merged);
        table.setHasDynamicStyling(dynamic);

        // pair row starts with row ends, innermost pairs first
        List<SimpleTemplateSection[]> open = new ArrayList<SimpleTemplateSection[]>();
        // open works as a stack of {start marker, its row}, and each end takes the latest start;
        // pairs fill in the order that ends are met. Example: rr_outer in row 0, rr_inner in row
        // 1, an end in row 2 and er_outer in row 3 give the inner pair 1..2 before the outer pair
        // 0..3.
        List<Object[]> pairs = new ArrayList<Object[]>();
        for (SimpleTemplateTableRow row : rows) {
            for (SimpleTemplateSection marker : markers(row)) {
                ParsedField f = marker.getParsedFieldDetails();
                if (f.isRepeatingTableRowStart() || f.isConditionalTableRowStart()) {
                    open.add(new SimpleTemplateSection[]{marker, row});
                } else if (open.isEmpty()) {
                    throw new TemplateParseException("Unmatched ending tag \"" + f.getOriginalFieldText() + "\"",
                            new String[]{"Make sure the row section has a start"}, marker.getStartIndex());
                } else {
                    SimpleTemplateSection[] start = open.remove(open.size() - 1);
                    // An end with a blank name matches any start; a named end must equal the
                    // start's name after trimming.
                    String endName = f.getOriginalFieldTextSansPrefix().trim();
                    String startName = start[0].getParsedFieldDetails().getOriginalFieldTextSansPrefix().trim();
                    if (endName.length() > 0 && !endName.equals(startName)) {
                        throw new TemplateParseException("Mismatched sections.  Expecting section end for section \"" + startName + "\" but end is for section \"" + endName + "\"",
                                null, marker.getStartIndex());
                    }
                    pairs.add(new Object[]{start[0], start[1], marker, row});
                }
            }
        }
        if (!open.isEmpty()) {
            // The earliest start still open is the one reported.
            ParsedField f = open.get(0)[0].getParsedFieldDetails();
            throw new TemplateParseException("Section not ended. Name: " + f.getOriginalFieldText(),
                    new String[]{"Make sure section \"" + f.getOriginalFieldText() + "\" is ended."}, open.get(0)[0].getStartIndex());
        }
        // Inner pairs are built first, so the outer section finds them as siblings to move into
        // itself.
        for (Object[] pair : pairs) {
            makeRowSection((SimpleTemplateSection) pair[0], (SimpleTemplateTableRow) pair[1], (SimpleTemplateSection) pair[2], (SimpleTemplateTableRow) pair[3]);
        }
        makeConditionalColumns(table, rows);
        table.setHasFields(containsField(table));
    }

    private static void makeRowSection(SimpleTemplateSection startMarker, SimpleTemplateTableRow firstRow, SimpleTemplateSection endMarker, SimpleTemplateTableRow lastRow) throws TemplateParseException {
        ParsedField f = startMarker.getParsedFieldDetails();
        SimpleTemplateContainer section;
        if (f.isRepeatingTableRowStart()) {
            SimpleTemplateRepeatableSection rs = new SimpleTemplateRepeatableSection();
            ParsedField.NameTerm last = f.getLastTerm();
            // A step size of -1 means none was given, and it becomes 1.
            rs.setStepSize(last.getStepSize() == -1 ? 1 : last.getStepSize());
            rs.setStepDown(last.getStepDown());
            rs.setArtificialRS(last.isArtificialRS());
            // The artificial length, filter and group-by expressions are copied only when their
            // flags are set; otherwise they are null.
            rs.setArtificialRSlength(last.isArtificialRS() ? last.getArtificialRSlength() : null);
            rs.setSorted(last.isSorted());
            rs.setSorts(last.getSorts());
            rs.setFiltered(last.isFiltered());
            rs.setFilterExpression(last.isFiltered() ? last.getFilterExpression() : null);
            rs.setGrouped(last.isGrouped());
            rs.setGroupByExpression(last.isGrouped() ? last.getGroupByExpression() : null);
            rs.setGroupItems(last.isGroupItems());
            rs.setSectionName(f.getOriginalFieldTextSansPrefix());
            rs.setDerivedFromRepeatingTableRow(true);
            section = rs;
        } else {
            SimpleTemplateConditionalSection cs = new SimpleTemplateConditionalSection();
            cs.setSectionName(f.getOriginalFieldTextSansPrefix());
            section = cs;
        }
        section.setParsedFieldDetails(f);
        // The section runs from the start of the first row to the end of the last, so a start and
        // an end in the same row make a one-row section.
        section.setStartIndex(firstRow.getStartIndex());
        section.setEndIndex(lastRow.getEndIndex());
        SimpleTemplateSection parent = enclosingPart(firstRow, section);
        // Both rows must resolve to the same non-null parent section; otherwise the row section
        // cannot be placed and the error is raised.
        if (parent == null || parent != enclosingPart(lastRow, section)) {
            throw new TemplateParseException("Row section \"" + f.getOriginalFieldText() + "\" must start and end within the same table part",
                    new String[]{"Move the row end into the same table (or header rows)"}, startMarker.getStartIndex());
        }
        // Every sibling the new section covers, rows and inner row sections alike, moves into it
        // before it joins the parent.
        for (TemplateSection s : parent.getSubSections()) {
            if (section.encapsulates(s) && s instanceof SimpleTemplateSection) {
                parent.removeSection((SimpleTemplateSection) s);
                section.addSection((SimpleTemplateSection) s);
            }
        }
        parent.addSection(section);
        // The markers are swapped for skip sections of the same extent after the move, inside
        // whichever section now holds them.
        replaceWithSkip(startMarker);
        replaceWithSkip(endMarker);
    }

    /**
     * The row's parent, passing over the row sections made before this one (inner pairs) that lie
     * within the new section.
     */
    private static SimpleTemplateSection enclosingPart(SimpleTemplateTableRow row, SimpleTemplateSection section) {
        SimpleTemplateSection parent = row.getParentSection();
        // Example: once the inner section over rows 1..2 is built, row 1's parent is that section;
        // for the outer section over 0..3 the walk passes it and stops at the table part.
        while (parent != null && (parent.isRepeatable() || parent.isConditional()) && section.encapsulates(parent)) {
            parent = parent.getParentSection();
        }
        return parent;
    }

    /**
     * Each cc_ field makes its column conditional: the cell at that column in every row, and a
     * column definition standing for that column alone, go into a conditional section on the
     * field's condition. Cells then learn whether all the columns beside them are conditional,
     * and rows the outer borders their cells may need when those columns are left out.
     */
    private static void makeConditionalColumns(SimpleTemplateTable table, List<SimpleTemplateTableRow> rows) {
        HashMap<Integer, ParsedField> conditions = new HashMap<Integer, ParsedField>();
        int columnCount = 0;
        for (SimpleTemplateTableRow row : rows) {
            int column = 0;
            for (SimpleTemplateTableCell cell : cells(row)) {
                for (SimpleTemplateSection marker : columnMarkers(cell)) {
                    // A later cc_ marker for the same column replaces the earlier condition.
                    conditions.put(column, marker.getParsedFieldDetails());
                    replaceWithSkip(marker);
                }
                // A cell spanning 2 columns moves the counter by 2; a span of 0 counts as 1.
                column += Math.max(1, cell.getColumnsSpanned());
            }
            // The widest row sets the column count used for the right-hand checks.
            columnCount = Math.max(columnCount, column);
        }
        // Without any cc_ markers nothing else changes, including borders and neighbour flags.
        if (conditions.isEmpty()) {
            return;
        }
        int column = 0;
        for (TemplateSection s : table.getSubSections()) {
            if (s instanceof TemplateTableColumn) {
                TemplateTableColumn def = (TemplateTableColumn) s;
                // A definition repeated over several columns stands for more than one column, so
                // it is not wrapped, though it still advances the counter.
                if (def.getColumnsRepeated() == 1 && conditions.containsKey(column)) {
                    wrap(def, conditions.get(column));
                }
                column += def.getColumnsRepeated();
            }
        }
        for (SimpleTemplateTableRow row : rows) {
            List<SimpleTemplateTableCell> cells = cells(row);
            if (!cells.isEmpty()) {
                TableCellStyle first = cells.get(0).getStyle();
                TableCellStyle last = cells.get(cells.size() - 1).getStyle();
                // Borders are read from the cells' styles before any cell is wrapped; a cell with
                // no style leaves that border null.
                row.setLeftBorderStyle(first == null ? null : first.getOriginalLeftBorder());
                row.setRightBorderStyle(last == null ? null : last.getOriginalRightBorder());
            }
            column = 0;
            for (SimpleTemplateTableCell cell : cells) {
                int span = Math.max(1, cell.getColumnsSpanned());
                // Example: with conditions on columns 0 and 1 of four, a cell at column 2 is
                // all-conditional on its left but not on its right, because column 3 has no
                // condition; a cell at column 0 is never left-conditional.
                cell.setAllColumnsLeftConditional(column > 0 && allConditional(conditions, 0, column));
                cell.setAllColumnsRightConditional(column + span < columnCount && allConditional(conditions, column + span, columnCount));
                // Only single-column cells are wrapped, so a merged cell over a conditional column
                // stays unconditional.
                if (span == 1 && conditions.containsKey(column)) {
                    wrap(cell, conditions.get(column));
                }
                column += span;
            }
        }
    }

    /**
     * True when every column in from..to-1 has a condition; an empty range gives true, which is
     * why callers test the bounds first.
     */
    private static boolean allConditional(HashMap<Integer, ParsedField> conditions, int from, int to) {
        for (int c = from; c < to; c++) {
            if (!conditions.containsKey(c)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Puts the section into a conditional section of the same extent, on the given condition.
     */
    private static void wrap(SimpleTemplateSection section, ParsedField condition) {
        // The wrapper takes the section's place in its parent, together with the condition's name
        // and field details.
        SimpleTemplateSection parent = section.getParentSection();
        SimpleTemplateConditionalSection cs = new SimpleTemplateConditionalSection();
        cs.setSectionName(condition.getOriginalFieldTextSansPrefix());
        cs.setParsedFieldDetails(condition);
        cs.setStartIndex(section.getStartIndex());
        cs.setEndIndex(section.getEndIndex());
        parent.removeSection(section);
        cs.addSection(section);
        parent.addSection(cs);
    }

    /**
     * Looks through conditional sections, such as those wrap makes, but not into any other kind of
     * section.
     */
    private static List<SimpleTemplateTableCell> cells(SimpleTemplateSection section) {
        List<SimpleTemplateTableCell> list = new ArrayList<SimpleTemplateTableCell>();
        for (TemplateSection s : section.getSubSections()) {
            if (s instanceof SimpleTemplateTableCell) {
                list.add((SimpleTemplateTableCell) s);
            } else if (s.isConditional() && s instanceof SimpleTemplateSection) {
                list.addAll(cells((SimpleTemplateSection) s));
            }
        }
        return list;
    }

    /**
     * Finds cc_ fields at any depth in a cell, except inside nested tables.
     */
    private static List<SimpleTemplateSection> columnMarkers(SimpleTemplateSection section) {
        List<SimpleTemplateSection> list = new ArrayList<SimpleTemplateSection>();
        for (TemplateSection s : section.getSubSections()) {
            ParsedField f = s.getParsedFieldDetails();
            if (f != null && s instanceof TemplateField && f.isConditionalColumn()) {
                list.add((SimpleTemplateSection) s);
            } else if (!(s instanceof SimpleTemplateTable) && s instanceof SimpleTemplateSection) {
                list.addAll(columnMarkers((SimpleTemplateSection) s));
            }
        }
        return list;
    }

    private static void replaceWithSkip(SimpleTemplateSection marker) {
        SimpleTemplateSection parent = marker.getParentSection();
        if (parent != null) {
            parent.removeSection(marker);
            SimpleTemplateSkipSection skip = new SimpleTemplateSkipSection();
            skip.setStartIndex(marker.getStartIndex());
            skip.setEndIndex(marker.getEndIndex());
            parent.addSection(skip);
        }
    }

    /**
     * Descends into any section except nested tables, so rows already grouped inside sections are
     * still found.
     */
    private static void collectRows(SimpleTemplateSection section, List<SimpleTemplateTableRow> rows) {
        for (TemplateSection s : section.getSubSections()) {
            if (s instanceof SimpleTemplateTableRow) {
                rows.add((SimpleTemplateTableRow) s);
            } else if (!(s instanceof SimpleTemplateTable) && s instanceof SimpleTemplateSection) {
                collectRows((SimpleTemplateSection) s, rows);
            }
        }
    }

    /**
     * The row-start and row-end fields of a row, in order, not looking into nested tables.
     */
    private static List<SimpleTemplateSection> markers(SimpleTemplateSection section) {
        List<SimpleTemplateSection> list = new ArrayList<SimpleTemplateSection>();
        for (TemplateSection s : section.getSubSections()) {
            ParsedField f = s.getParsedFieldDetails();
            if (f != null && s instanceof TemplateField && (f.isRepeatingTableRowStart() || f.isConditionalTableRowStart() || f.isRepeatingOrConditionalTableRowEnd())) {
                list.add((SimpleTemplateSection) s);
            } else if (!(s instanceof SimpleTemplateTable) && s instanceof SimpleTemplateSection) {
                list.addAll(markers((SimpleTemplateSection) s));
            }
        }
        return list;
    }

    private static boolean containsField(TemplateSection section) {
        for (TemplateSection s : section.getSubSections()) {
            // A field, or a repeatable or conditional section, at any depth counts.
            if (s instanceof TemplateField || s.isRepeatable() || s.isConditional() || containsField(s)) {
                return true;
            }
        }
        return false;
    }
}
