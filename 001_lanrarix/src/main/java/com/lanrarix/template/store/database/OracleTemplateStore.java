/*
 * Keeps templates as rows of the single TEMPLATE_STORE table, reached through a PooledDataSource.
 * Each public method borrows a connection, runs statements built from the fixed SQL fragments, and
 * hands the connection back in a finally block. The constructor checks the table's columns once,
 * so later calls assume they fit. key() and values() turn an identifier or context into the bound
 * CONTEXT_PATH form, and writes and reads use the same form. Analyses are stored Java-serialized
 * and restored by analysis(), and both details() overloads apply one PDF rule, whether the values
 * come from a row or were just written.
 */
package com.lanrarix.template.store.database;

import com.lanrarix.template.SimpleTemplate;
import com.lanrarix.template.Template;
import com.lanrarix.template.TemplateAlreadyExistsException;
import com.lanrarix.template.TemplateDetails;
import com.lanrarix.template.TemplateNotFoundException;
import com.lanrarix.template.TemplateStoreException;
import com.lanrarix.template.analysis.TemplateAnalysis;
import com.lanrarix.template.store.TemplateContext;
import com.lanrarix.template.store.TemplateIdentifier;
import com.lanrarix.template.store.TemplateStore;
import com.lanrarix.util.properties.PropertiesProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.StreamCorruptedException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Template store kept in one database table, TEMPLATE_STORE (its schema ships beside this class as
 * template_store.sql). One row a template, keyed by its context and name, holds what the directory
 * store keeps as files: the original (NULL when the original itself is the working form, a static
 * PDF), the working form, the serialized analysis and the thumbnail, with sizes and times.
 * <p>
 * The context is kept as '/' followed by its path without leading or trailing slashes, so the
 * root is "/" (Oracle reads an empty string as NULL) and "a/b" is "/a/b".
 */
public class OracleTemplateStore implements TemplateStore {

	/**
	 * Package-visible. It is used unquoted in every statement and as the exact name given to the
	 * metadata lookup in the constructor.
	 */
	static final String TABLE = "TEMPLATE_STORE";

	/**
	 * KEY binds the context path first and the name second, which is the order key() returns them
	 * in.
	 */
	private static final String KEY = " WHERE CONTEXT_PATH = ? AND TEMPLATE_NAME = ?";
	private static final String IN_CONTEXT = " WHERE CONTEXT_PATH = ?";
	/**
	 * Matches the context itself or any path below it. The second value is the pattern from
	 * values(), whose backslash escapes make '%' and '_' in a context name match only themselves.
	 */
	private static final String BELOW_CONTEXT = " WHERE CONTEXT_PATH = ? OR CONTEXT_PATH LIKE ? ESCAPE '\\'";
	/**
	 * These are the columns every details query shares, and details(ResultSet) reads the size and
	 * time columns by these names. Callers append further columns or the FROM clause.
	 */
	private static final String DETAILS = "SELECT CONTEXT_PATH, TEMPLATE_NAME, ORIGINAL_SIZE, ORIGINAL_MODIFIED, "
			+ "WORKING_SIZE, WORKING_MODIFIED, ANALYSIS";

	/**
	 * JDBC type codes the constructor accepts for each kind of column. A column reported with any
	 * code in its list passes the check.
	 */
	private static final List<Integer> TEXT = Arrays.asList(Types.VARCHAR, Types.NVARCHAR, Types.CHAR, Types.NCHAR);
	private static final List<Integer> NUMBER = Arrays.asList(Types.NUMERIC, Types.DECIMAL, Types.BIGINT);
	private static final List<Integer> BINARY = Arrays.asList(Types.BLOB, Types.VARBINARY, Types.LONGVARBINARY);

	/** The columns the store reads and writes, with the types that fit each. */
	private static final Object[][] COLUMNS = { { "CONTEXT_PATH", TEXT }, { "TEMPLATE_NAME", TEXT },
			{ "ORIGINAL_CONTENT", BINARY }, { "ORIGINAL_SIZE", NUMBER }, { "ORIGINAL_MODIFIED", NUMBER },
			{ "WORKING_CONTENT", BINARY }, { "WORKING_SIZE", NUMBER }, { "WORKING_MODIFIED", NUMBER },
			{ "ANALYSIS", BINARY }, { "THUMBNAIL", BINARY } };

	/**
	 * Source of every connection. Each method returns its connection through release, which also
	 * rolls back uncommitted work.
	 */
	private final PooledDataSource dataSource;

	/**
	 * @throws DatabaseTemplateStoreTableStructureException when the table is missing or its columns
	 *             don't fit
	 */
	public OracleTemplateStore(PooledDataSource dataSource) throws SQLException, DatabaseTemplateStoreTableStructureException {
		this.dataSource = dataSource;
		// The check borrows this one connection, and the finally returns it whether the check
		// passes or throws.
		Connection c = dataSource.getConnection();
		try {
			Map<String, Integer> found = new HashMap<String, Integer>();
			// Looks the table up by its exact name in the connection's current schema and collects
			// each column's JDBC type.
			try (ResultSet rs = c.getMetaData().getColumns(null, c.getSchema(), TABLE, null)) {
				while (rs.next()) {
					found.put(rs.getString("COLUMN_NAME"), rs.getInt("DATA_TYPE"));
				}
			}
			if (found.isEmpty()) {
				throw new DatabaseTemplateStoreTableStructureException("Table " + TABLE + " not found in schema " + c.getSchema());
			}
			StringBuilder wrong = new StringBuilder();
			for (Object[] column : COLUMNS) {
				// found.get gives null for a missing column, and no type list contains null, so a
				// missing column and a mistyped one are reported alike. Columns beyond COLUMNS are
				// ignored. For example, a THUMBNAIL column reported as VARCHAR appends "
				// THUMBNAIL".
				if (!((List<?>) column[1]).contains(found.get(column[0]))) {
					wrong.append(' ').append(column[0]);
				}
			}
			if (wrong.length() > 0) {
				throw new DatabaseTemplateStoreTableStructureException("Table " + TABLE + " lacks or mistypes columns:" + wrong);
			}
		} finally {
			dataSource.release(c);
		}
	}

	@Override
	public Template getTemplate(TemplateIdentifier templateId) throws IOException, TemplateNotFoundException,
			TemplateStoreException {
		Connection c = null;
		try {
			c = dataSource.getConnection();
			// One query reads the details columns and the working content, keyed on the stored
			// context path and the name.
			try (PreparedStatement ps = prepare(c, DETAILS + ", WORKING_CONTENT FROM " + TABLE + KEY, key(templateId));
					ResultSet rs = ps.executeQuery()) {
				if (!rs.next()) {
					throw new TemplateNotFoundException("working template not found: " + templateId);
				}
				// The working form is read whole, so the connection goes back to the pool at once.
				SimpleTemplate t = new SimpleTemplate();
				t.setInputStream(new ByteArrayInputStream(rs.getBytes("WORKING_CONTENT")));
				t.setId(templateId);
				// The analysis is restored before the details because details() needs it to apply
				// the PDF rule to the original's size and time.
				t.setAnalysis(analysis(rs.getBytes("ANALYSIS")));
				t.setDetails(details(templateId, rs, t.getAnalysis()));
				return t;
			}
		} catch (SQLException e) {
			// Only SQL failures are wrapped here. TemplateNotFoundException and a flagged analysis
			// failure leave as thrown, and the finally still returns the connection.
			throw new TemplateStoreException("Unable to fetch template " + templateId, e);
		} finally {
			dataSource.release(c);
		}
	}

	@Override
	public TemplateDetails storeTemplate(TemplateIdentifier templateId, InputStream origTemplateSource,
			Long origTemplateLastModified, InputStream workingTemplateSource, TemplateAnalysis analysis,
			InputStream thumbnail, boolean overwrite, boolean templateErrorsFatal, String plainTextFieldPrefix,
			String plainTextFieldSuffix, boolean allowPaddedFields, PropertiesProvider propertyOverrides)
			throws IOException, TemplateAlreadyExistsException, TemplateStoreException {
		if (origTemplateSource == null) {
			throw new IllegalArgumentException("origTemplateSource cannot be null");
		}
		if (templateId == null || (templateId.getName() == null)) {
			throw new IllegalArgumentException("null templateId or templateId.getName()");
		}

		// As in the directory store: without a working form the original itself is worked with, and
		// no separate original is kept. The original's time applies to the working form only for a
		// PDF analysis; otherwise that time is the time of storing.
		long now = System.currentTimeMillis();
		// With a working form, both streams are read and kept. Without one, original stays null
		// and the bytes of origTemplateSource are stored as the working form. Everything is read
		// into memory before any database work starts.
		byte[] original = workingTemplateSource == null ? null : origTemplateSource.readAllBytes();
		byte[] working = (workingTemplateSource == null ? origTemplateSource : workingTemplateSource).readAllBytes();
		Long originalSize = original == null ? null : Long.valueOf(original.length);
		// Example: with a separate original and an original time of 1000, the stored time is 1000.
		// A null time stores the current time instead. With no separate original, both original
		// columns stay NULL.
		Long originalModified = original == null ? null : origTemplateLastModified != null ? origTemplateLastModified : now;
		// Example: a PDF analysis with an original time of 1000 records 1000 as the working time.
		// Any other analysis, or none, records the time of storing.
		long workingModified = (origTemplateLastModified != null && analysis != null && analysis.isPdf())
				? origTemplateLastModified.longValue() : now;
		byte[] serializedAnalysis = null;
		// The analysis is serialized before a connection is taken, so a failure here throws
		// IOException with nothing written and no connection held.
		if (analysis != null) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (ObjectOutputStream oos = new ObjectOutputStream(bytes)) {
				oos.writeObject(analysis);
			}
			serializedAnalysis = bytes.toByteArray();
		}

		Connection c = null;
		try {
			c = dataSource.getConnection();
			// Turning auto-commit off makes the delete and the insert one transaction. Any
			// exception before the commit leaves both undone when release rolls back.
			c.setAutoCommit(false);
			// The row is locked while it is replaced; the pool rolls back what isn't committed.
			try (PreparedStatement ps = prepare(c, "SELECT TEMPLATE_NAME FROM " + TABLE + KEY + " FOR UPDATE", key(templateId));
					ResultSet rs = ps.executeQuery()) {
				if (rs.next()) {
					if (!overwrite) {
						throw new TemplateAlreadyExistsException(templateId.getName() + ". Specify overwrite to force.");
					}
					// The old row is deleted rather than updated, so the insert below writes every
					// column afresh, NULLs included.
					try (PreparedStatement delete = prepare(c, "DELETE FROM " + TABLE + KEY, key(templateId))) {
						delete.executeUpdate();
					}
				}
			}
			try (PreparedStatement ps = c.prepareStatement("INSERT INTO " + TABLE + " (CONTEXT_PATH, TEMPLATE_NAME, "
					+ "ORIGINAL_CONTENT, ORIGINAL_SIZE, ORIGINAL_MODIFIED, WORKING_CONTENT, WORKING_SIZE, WORKING_MODIFIED, "
					+ "ANALYSIS, THUMBNAIL) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
				// Columns 1 and 2 take the key in the same form the lookups bind, so key() finds
				// the stored row again.
				String[] key = key(templateId);
				ps.setString(1, key[0]);
				ps.setString(2, key[1]);
				setBytes(ps, 3, original);
				setLong(ps, 4, originalSize);
				setLong(ps, 5, originalModified);
				setBytes(ps, 6, working);
				// The working size is always set from the bytes held and is never NULL, unlike the
				// original's size.
				ps.setLong(7, working.length);
				ps.setLong(8, workingModified);
				setBytes(ps, 9, serializedAnalysis);
				// The thumbnail stream is read only at this point, inside the transaction. A null
				// thumbnail stores NULL.
				setBytes(ps, 10, thumbnail == null ? null : thumbnail.readAllBytes());
				ps.executeUpdate();
			}
			c.commit();
		} catch (SQLException e) {
			throw new TemplateStoreException("Unable to store template " + templateId, e);
		} finally {
			dataSource.release(c);
		}
		// Built from the values just written instead of by re-reading the row.
		return details(templateId, originalSize, originalModified, working.length, workingModified, analysis);
	}

	@Override
	public TemplateDetails[] findByContext(TemplateContext context, boolean includeSubContexts)
			throws IOException, TemplateStoreException {
		// As the directory store: null for a null context, and null when nothing is found.
		if (context == null) {
			return null;
		}
		List<TemplateDetails> found = new ArrayList<TemplateDetails>();
		Connection c = null;
		try {
			c = dataSource.getConnection();
			// Rows come sorted by stored path and then by name, so the templates of one context
			// are adjacent.
			try (PreparedStatement ps = prepare(c, DETAILS + " FROM " + TABLE + where(context, includeSubContexts)
					+ " ORDER BY CONTEXT_PATH, TEMPLATE_NAME", values(context, includeSubContexts));
					ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					String path = rs.getString("CONTEXT_PATH");
					TemplateIdentifier id = new TemplateIdentifier(rs.getString("TEMPLATE_NAME"),
							"/".equals(path) ? null : new TemplateContext(path.substring(1)));
					found.add(details(id, rs, analysis(rs.getBytes("ANALYSIS"))));
				}
			}
		} catch (SQLException e) {
			throw new TemplateStoreException("Unable to list templates in context " + context, e);
		} finally {
			dataSource.release(c);
		}
		return found.isEmpty() ? null : found.toArray(new TemplateDetails[found.size()]);
	}

	@Override
	public InputStream getOriginalTemplate(TemplateIdentifier templateId) throws IOException, TemplateNotFoundException {
		Connection c = null;
		try {
			c = dataSource.getConnection();
			// Both contents are fetched at once, so falling back to the working form needs no
			// second query.
			try (PreparedStatement ps = prepare(c, "SELECT ORIGINAL_CONTENT, WORKING_CONTENT FROM " + TABLE + KEY, key(templateId));
					ResultSet rs = ps.executeQuery()) {
				if (!rs.next()) {
					throw new TemplateNotFoundException(templateId.toString());
				}
				// Without a separate original, the working form is the original.
				byte[] original = rs.getBytes("ORIGINAL_CONTENT");
				return new ByteArrayInputStream(original != null ? original : rs.getBytes("WORKING_CONTENT"));
			}
		} catch (SQLException e) {
			// Unlike the other lookups, a database failure here surfaces as IOException, because
			// this method declares no TemplateStoreException.
			throw new IOException("Unable to fetch the original of template " + templateId, e);
		} finally {
			dataSource.release(c);
		}
	}

	@Override
	public TemplateAnalysis getTemplateAnalysis(TemplateIdentifier templateId) throws IOException,
			TemplateNotFoundException, TemplateStoreException {
		Connection c = null;
		try {
			c = dataSource.getConnection();
			try (PreparedStatement ps = prepare(c, "SELECT ANALYSIS FROM " + TABLE + KEY, key(templateId));
					ResultSet rs = ps.executeQuery()) {
				if (!rs.next()) {
					throw new TemplateNotFoundException("working template not found: " + templateId);
				}
				// A NULL ANALYSIS column gives null here, not an exception.
				return analysis(rs.getBytes("ANALYSIS"));
			}
		} catch (SQLException e) {
			throw new TemplateStoreException("Unable to fetch the analysis of template " + templateId, e);
		} finally {
			dataSource.release(c);
		}
	}

	@Override
	public long getTemplateStoredTime(TemplateIdentifier templateId) throws TemplateStoreException {
		Connection c = null;
		try {
			c = dataSource.getConnection();
			try (PreparedStatement ps = prepare(c, "SELECT WORKING_MODIFIED FROM " + TABLE + KEY, key(templateId));
					ResultSet rs = ps.executeQuery()) {
				// Returns -1 when no row matches. Otherwise it returns the stored working time,
				// which is 0 if that column is NULL.
				return rs.next() ? rs.getLong(1) : -1L;
			}
		} catch (SQLException e) {
			throw new TemplateStoreException("Unable to fetch the stored time of template " + templateId, e);
		} finally {
			dataSource.release(c);
		}
	}

	@Override
	public void deleteTemplate(TemplateIdentifier templateId) throws TemplateStoreException {
		if (templateId == null || (templateId.getName() == null)) {
			throw new IllegalArgumentException("null templateId or templateId.getName()");
		}
		// Deletes at most the one row with this key. A template that isn't there is not an error.
		delete(KEY, key(templateId), "template " + templateId);
	}

	@Override
	public void deleteTemplates(TemplateContext context, boolean includeSubContexts) throws TemplateStoreException {
		// With sub-contexts, the root's pattern "/%" matches every stored path, so this call then
		// empties the whole table.
		delete(where(context, includeSubContexts), values(context, includeSubContexts), "templates in context " + context);
	}

	@Override
	public void deleteAll() throws TemplateStoreException {
		delete("", new String[0], "all templates");
	}

	/**
	 * Shared by the three deletes. The connection keeps auto-commit on, so each DELETE takes
	 * effect as it runs.
	 */
	private void delete(String where, String[] values, String what) throws TemplateStoreException {
		Connection c = null;
		try {
			c = dataSource.getConnection();
			try (PreparedStatement ps = prepare(c, "DELETE FROM " + TABLE + where, values)) {
				ps.executeUpdate();
			}
		} catch (SQLException e) {
			throw new TemplateStoreException("Unable to delete " + what, e);
		} finally {
			dataSource.release(c);
		}
	}

	/**
	 * Binds the values as strings in order, value 0 to parameter 1, so the array must match the
	 * SQL's placeholders one for one.
	 */
	private static PreparedStatement prepare(Connection c, String sql, String[] values) throws SQLException {
		PreparedStatement ps = c.prepareStatement(sql);
		for (int i = 0; i < values.length; i++) {
			ps.setString(i + 1, values[i]);
		}
		return ps;
	}

	/**
	 * A null array binds NULL with the BLOB type. Otherwise the bytes go in as a stream of their
	 * exact length.
	 */
	private static void setBytes(PreparedStatement ps, int index, byte[] bytes) throws SQLException {
		if (bytes == null) {
			ps.setNull(index, Types.BLOB);
		} else {
			ps.setBinaryStream(index, new ByteArrayInputStream(bytes), bytes.length);
		}
	}

	/**
	 * A null Long binds a NUMERIC NULL instead of being unboxed, which would throw
	 * NullPointerException.
	 */
	private static void setLong(PreparedStatement ps, int index, Long value) throws SQLException {
		if (value == null) {
			ps.setNull(index, Types.NUMERIC);
		} else {
			ps.setLong(index, value.longValue());
		}
	}

	/** @return "/" and the context's path without leading or trailing slashes */
	private static String contextPath(TemplateContext context) {
		return "/" + TemplateContext.normalise(context);
	}

	/**
	 * Returns the context path first and the name second, matching KEY's placeholders.
	 */
	private static String[] key(TemplateIdentifier templateId) {
		return new String[] { contextPath(templateId.getContext()), templateId.getName() };
	}

	private static String where(TemplateContext context, boolean includeSubContexts) {
		return includeSubContexts ? BELOW_CONTEXT : IN_CONTEXT;
	}

	/** @return the context's path, and with sub-contexts the LIKE pattern of the paths below it */
	private static String[] values(TemplateContext context, boolean includeSubContexts) {
		String path = contextPath(context);
		if (!includeSubContexts) {
			return new String[] { path };
		}
		// Example: context "a/my_dir" gives the path "/a/my_dir" and the pattern "/a/my\_dir/%".
		// That pattern matches "/a/my_dir/x" but not "/a/my_dirx" or "/a/myXdir/x". The backslash
		// is doubled first so that the escapes added after it stay single.
		String below = ("/".equals(path) ? path : path + "/").replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
		return new String[] { path, below + "%" };
	}

	/**
	 * Reads the four size and time columns from the current row. The caller passes the analysis it
	 * has already restored, so the ANALYSIS bytes are deserialized only once.
	 */
	private static TemplateDetails details(TemplateIdentifier id, ResultSet rs, TemplateAnalysis analysis) throws SQLException {
		// getLong gives 0 for a NULL, as a directory store reports a missing original file
		return details(id, rs.getLong("ORIGINAL_SIZE"), rs.getLong("ORIGINAL_MODIFIED"), rs.getLong("WORKING_SIZE"),
				rs.getLong("WORKING_MODIFIED"), analysis);
	}

	/** For a PDF the original's size and time are the working form's, as in the directory store. */
	private static TemplateDetails details(TemplateIdentifier id, Long originalSize, Long originalModified,
			long workingSize, long workingModified, TemplateAnalysis analysis) {
		// Example: a PDF analysis with a working size of 5000 reports an original size of 5000,
		// even when ORIGINAL_SIZE is NULL. A non-PDF row with no separate original reports 0 for
		// both original values.
		boolean pdf = analysis != null && analysis.isPdf();
		return new TemplateDetails(id, pdf ? workingSize : originalSize == null ? 0L : originalSize.longValue(),
				pdf ? workingModified : originalModified == null ? 0L : originalModified.longValue(), workingSize,
				workingModified, analysis, null);
	}

	/**
	 * Null bytes mean no analysis was stored, and they give null.
	 */
	private static TemplateAnalysis analysis(byte[] serialized) throws IOException, TemplateStoreException {
		if (serialized == null) {
			return null;
		}
		try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(serialized))) {
			// The cast throws ClassCastException when the bytes hold some other object. That case,
			// like an unknown or changed class or corrupt data, becomes a flagged
			// TemplateStoreException. Any other IOException propagates unchanged.
			return (TemplateAnalysis) ois.readObject();
		} catch (ClassNotFoundException | InvalidClassException | StreamCorruptedException | OptionalDataException
				| ClassCastException e) {
			// flagged, so that the caller can store the template again from its original
			throw new TemplateStoreException("Unable to load analysis", e, true);
		}
	}
}
