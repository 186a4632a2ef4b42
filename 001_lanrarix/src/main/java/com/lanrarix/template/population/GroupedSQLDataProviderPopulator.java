/*
 * Turns the rows of a JDBC result set into nested lists in a MutableDataProvider.
 * populateDataProvider checks the groupings against the result set's column labels, reads every
 * row into memory as strings, then hands them to add. add splits the rows by one grouping per
 * level and recurses once per level. Each level's providers carry that grouping's column values,
 * and the last level adds one provider per row with the remaining columns. The lower-cased set of
 * grouped column names is built once and shared by all levels to decide which columns are left
 * over.
 */
package com.lanrarix.template.population;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Adds the rows of a result set as nested lists: the first grouping's columns
 * split the rows into the providers of its key, each of those holds the next
 * grouping's list, and so on. The last grouping's providers also hold the
 * columns no grouping names, one provider per row. Groups keep the order in
 * which their first row came.
 */
public class GroupedSQLDataProviderPopulator
{
    /**
     * Only static methods are offered; no instance is ever made.
     */
    private GroupedSQLDataProviderPopulator()
    {
    }

    public static void populateDataProvider(MutableDataProvider dp, ResultSet rs, DataProviderGrouping[] groups)
            throws NoSuchColumnNameException, SQLException, DataProviderGroupingException
    {
        // With no grouping there is no level to put rows in, so a null or empty array is refused
        // before the result set is touched.
        if (groups == null || groups.length == 0)
        {
            throw new DataProviderGroupingException("At least one grouping is required");
        }
        ResultSetMetaData meta = rs.getMetaData();
        List<String> labels = new ArrayList<String>();
        // JDBC columns are 1-based, so the label of column c lands at list index c - 1; the row
        // arrays below use the same index.
        for (int c = 1; c <= meta.getColumnCount(); c++)
        {
            labels.add(meta.getColumnLabel(c));
        }
        // Names are lower-cased before adding, so "Id" in one grouping and "ID" in another count
        // as the same column and are refused as a duplicate; add later uses this set to pick the
        // columns no grouping names.
        Set<String> grouped = new HashSet<String>();
        for (DataProviderGrouping g : groups)
        {
            if (g == null || g.getKey() == null || g.getColumnNames() == null || g.getColumnNames().length == 0)
            {
                throw new DataProviderGroupingException("A grouping needs a key and at least one column");
            }
            for (String column : g.getColumnNames())
            {
                // The match ignores case, as indexOf does, so a grouping may spell a column
                // differently from its label.
                if (indexOf(labels, column) < 0)
                {
                    throw new NoSuchColumnNameException("No column named [" + column + "] in " + labels);
                }
                if (!grouped.add(column.toLowerCase()))
                {
                    throw new DataProviderGroupingException("Column [" + column + "] is in more than one grouping");
                }
            }
        }
        // All rows are buffered first because the rows of one group need not be adjacent in the
        // result set, and grouping needs them all; the cursor is left after the last row.
        List<String[]> rows = new ArrayList<String[]>();
        while (rs.next())
        {
            String[] row = new String[labels.size()];
            for (int c = 0; c < row.length; c++)
            {
                // SQL NULL reads as a null string, which still groups: rows whose key columns are
                // all null form one group.
                row[c] = rs.getString(c + 1);
            }
            rows.add(row);
        }
        // Recursion starts at the first grouping with the full row list.
        add(dp, rows, labels, groups, 0, grouped);
    }

    /**
     * Returns the first label equal to the column ignoring case, or -1; add only runs after every
     * grouping column has passed this check, so it never sees -1.
     */
    private static int indexOf(List<String> labels, String column)
    {
        for (int i = 0; i < labels.size(); i++)
        {
            if (labels.get(i).equalsIgnoreCase(column))
            {
                return i;
            }
        }
        return -1;
    }

    private static void add(MutableDataProvider dp, List<String[]> rows, List<String> labels,
            DataProviderGrouping[] groups, int level, Set<String> grouped)
    {
        DataProviderGrouping g = groups[level];
        String[] columns = g.getColumnNames();
        // Keys are Lists because List equality compares elements, where String[] would compare
        // identity; LinkedHashMap keeps first-seen order. Example: rows (A,1), (B,2), (A,3)
        // grouped on the first column give A -> [row 1, row 3], then B -> [row 2].
        Map<List<String>, List<String[]>> byValues = new LinkedHashMap<List<String>, List<String[]>>();
        for (String[] row : rows)
        {
            String[] values = new String[columns.length];
            for (int i = 0; i < columns.length; i++)
            {
                // Values are copied out in the grouping's column order, which is also the order of
                // the key's elements read back below.
                values[i] = row[indexOf(labels, columns[i])];
            }
            byValues.computeIfAbsent(Arrays.asList(values), k -> new ArrayList<String[]>()).add(row);
        }
        for (Map.Entry<List<String>, List<String[]>> e : byValues.entrySet())
        {
            // At the last level each row becomes its own provider, rather than one provider per
            // key.
            if (level == groups.length - 1)
            {
                // one provider per row, with the columns of no grouping
                for (String[] row : e.getValue())
                {
                    MemoryDataProvider item = new MemoryDataProvider();
                    for (int i = 0; i < columns.length; i++)
                    {
                        // Key values are stored under the grouping's spelling of the column name,
                        // not the result set's label.
                        item.setString(columns[i], e.getKey().get(i));
                    }
                    for (int c = 0; c < labels.size(); c++)
                    {
                        // Lower-casing matches how the set was filled; a column named by any
                        // grouping, at any level, is left out here.
                        if (!grouped.contains(labels.get(c).toLowerCase()))
                        {
                            item.setString(labels.get(c), row[c]);
                        }
                    }
                    dp.addDataProvider(g.getKey(), item);
                }
            }
            else
            {
                // A level that is not the last makes one provider per distinct key, holding only
                // the key columns; its rows go one level down.
                MemoryDataProvider group = new MemoryDataProvider();
                for (int i = 0; i < columns.length; i++)
                {
                    group.setString(columns[i], e.getKey().get(i));
                }
                // The child list is filled before the group is appended to dp, so dp receives each
                // group already complete.
                add(group, e.getValue(), labels, groups, level + 1, grouped);
                dp.addDataProvider(g.getKey(), group);
            }
        }
    }
}
