/*
 * Copies a result set into a data provider: each row becomes one MemoryDataProvider appended under
 * the same key, so the rows form that key's list.
 */
package com.lanrarix.template.population;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * Adds each row of a result set as a provider in the list under a key.
 */
public class SimpleSQLDataProviderPopulator
{
    private SimpleSQLDataProviderPopulator()
    {
    }

    public static void populateDataProvider(MutableDataProvider dp, ResultSet rs, String key) throws SQLException
    {
        ResultSetMetaData meta = rs.getMetaData();
        while (rs.next())
        {
            MemoryDataProvider row = new MemoryDataProvider();
            // JDBC columns count from 1, and each value is keyed by the column label, not the
            // column name.
            for (int c = 1; c <= meta.getColumnCount(); c++)
            {
                row.setString(meta.getColumnLabel(c), rs.getString(c));
            }
            dp.addDataProvider(key, row);
        }
    }
}
