/*
 * Adds nothing to MemoryDataProvider but its own serialization version number.
 */
package com.lanrarix.template.population;

/**
 * Data read from SQL result sets: each row is a provider in a list, each
 * column of it a string keyed by the column's label.
 */
public class SQLDataProvider extends MemoryDataProvider
{
    private static final long serialVersionUID = 1L;
}
