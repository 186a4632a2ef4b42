/*
 * Carries only a message. OracleTemplateStore's constructor throws it, naming the table or listing
 * every column that is missing or mistyped.
 */
package com.lanrarix.template.store.database;

/**
 * The database template store's table is missing, or lacks a column it needs, or holds one of a
 * type that doesn't fit.
 */
public class DatabaseTemplateStoreTableStructureException extends Exception {

	private static final long serialVersionUID = 1L;

	public DatabaseTemplateStoreTableStructureException(String message) {
		super(message);
	}
}
