package com.lanrarix.template.store.database;

/**
 * Placeholder for the DATABASE store step (step 10).
 */
public class DatabaseTemplateStoreTableStructureException extends Exception {

	private static final long serialVersionUID = 1L;
}
