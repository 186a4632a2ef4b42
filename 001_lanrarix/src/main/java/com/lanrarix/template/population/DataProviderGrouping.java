/*
 * Immutable description of one grouping level: the key the groups are listed under and the columns
 * whose equal values form a group.
 */
package com.lanrarix.template.population;

/**
 * One level of grouping of result set rows: the rows with equal values in the
 * columns form one provider in the list under the key, holding those columns
 * and the next level.
 */
public class DataProviderGrouping
{
    private final String key;
    private final String[] columnNames;

    public DataProviderGrouping(String key, String[] columnNames)
    {
        this.key = key;
        // Stored as passed and returned by getColumnNames without copying.
        this.columnNames = columnNames;
    }

    public String getKey()
    {
        return key;
    }

    public String[] getColumnNames()
    {
        return columnNames;
    }
}
