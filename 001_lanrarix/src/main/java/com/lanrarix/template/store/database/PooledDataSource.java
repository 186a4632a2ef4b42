package com.lanrarix.template.store.database;

import java.sql.SQLException;

/**
 * Placeholder for the DATABASE store step (step 10): the factory only builds it.
 */
public class PooledDataSource {

	public PooledDataSource(String url, int maxConnections, int loginTimeout, int poolTimeout, String username,
			String password) throws SQLException {
		throw new SQLException("The database template store is not in this build");
	}
}
