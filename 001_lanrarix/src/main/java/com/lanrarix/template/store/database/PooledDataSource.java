/*
 * Hands out JDBC connections to one URL and limits them with a fair semaphore. getConnection takes
 * a permit before reusing an idle connection or opening a new one. release puts the connection
 * back on a last-in-first-out stack and returns the permit. The stack is guarded by its own lock,
 * while the permits bound how many connections are out at once.
 */
package com.lanrarix.template.store.database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Properties;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * A small pool of JDBC connections to one database. At most maxConnections are handed out at
 * once; a caller waits at most poolTimeout seconds for a free one, and a new connection is given
 * loginTimeout seconds to open (0: no limit for either). Connections handed back are kept open
 * for the next caller.
 */
public class PooledDataSource {

	private final String url;
	private final Properties credentials = new Properties();
	private final int loginTimeout;
	private final int poolTimeout;
	private final Semaphore free;
	private final Deque<Connection> idle = new ArrayDeque<Connection>();

	public PooledDataSource(String url, int maxConnections, int loginTimeout, int poolTimeout, String username,
			String password) {
		this.url = url;
		this.loginTimeout = loginTimeout;
		this.poolTimeout = poolTimeout;
		// Fairness means waiting callers get permits in arrival order. The count covers
		// connections handed out, not idle ones.
		this.free = new Semaphore(maxConnections, true);
		credentials.setProperty("user", username);
		credentials.setProperty("password", password);
	}

	/**
	 * @return a connection with auto-commit on; hand it back with {@link #release(Connection)}
	 */
	public Connection getConnection() throws SQLException {
		try {
			if (poolTimeout == 0) {
				free.acquire();
			} else if (!free.tryAcquire(poolTimeout, TimeUnit.SECONDS)) {
				throw new SQLException("No free connection to " + url + " within " + poolTimeout + " seconds");
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new SQLException("Interrupted while waiting for a connection to " + url, e);
		}
		try {
			synchronized (idle) {
				while (!idle.isEmpty()) {
					Connection c = idle.pop();
					// An idle connection is tested before reuse, waiting up to loginTimeout
					// seconds (0 means no limit). A dead connection is closed and the next one is
					// tried.
					if (c.isValid(loginTimeout)) {
						return c;
					}
					c.close();
				}
			}
			// The login timeout is set on DriverManager, which holds one value for the whole JVM.
			DriverManager.setLoginTimeout(loginTimeout);
			return DriverManager.getConnection(url, credentials);
		} catch (SQLException e) {
			// A failed check or open returns its permit, so these failures don't shrink the pool.
			free.release();
			throw e;
		}
	}

	/**
	 * Hands a connection back to the pool, rolling back what it left uncommitted.
	 * 
	 * @param connection a connection from {@link #getConnection()}, or null (nothing to do)
	 */
	public void release(Connection connection) {
		if (connection == null) {
			return;
		}
		try {
			// Connections from storeTemplate come back with auto-commit off. Rolling back here
			// discards work an exception left behind, and auto-commit is restored before the
			// connection can be reused.
			if (!connection.getAutoCommit()) {
				connection.rollback();
				connection.setAutoCommit(true);
			}
			synchronized (idle) {
				idle.push(connection);
			}
		} catch (SQLException e) {
			// unusable: let it go
			try {
				connection.close();
			} catch (SQLException ignored) {
				// already broken
			}
		} finally {
			// The permit goes back in every case, including when a broken connection is closed
			// instead of pooled.
			free.release();
		}
	}
}
