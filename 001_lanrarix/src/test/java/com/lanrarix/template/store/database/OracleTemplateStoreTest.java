/*
 * Runs OracleTemplateStore against named databases reached through the Oracle driver URL, both
 * directly over a PooledDataSource and through TemplateStoreFactory configured by system
 * properties. database prepares a named database with the given SQL or with the schema script, and
 * the same name then reaches the same data, so a store built directly and the factory's store see
 * each other's writes. The tests cover storing and fetching, listing and deleting by context, and
 * refusing bad pool settings, an unknown vendor, a wrong table, and missing, existing or corrupt
 * templates.
 */
package com.lanrarix.template.store.database;

import static com.lanrarix.template.store.TestTemplates.analysis;
import static com.lanrarix.template.store.TestTemplates.in;
import static com.lanrarix.template.store.TestTemplates.read;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanrarix.template.Template;
import com.lanrarix.template.TemplateAlreadyExistsException;
import com.lanrarix.template.TemplateNotFoundException;
import com.lanrarix.template.TemplateStoreException;
import com.lanrarix.template.analysis.TemplateAnalysis;
import com.lanrarix.template.store.TemplateContext;
import com.lanrarix.template.store.TemplateIdentifier;
import com.lanrarix.template.store.TemplateStore;
import com.lanrarix.template.store.TemplateStoreFactory;
import com.lanrarix.util.DMProperties;

import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The DATABASE store, over the Oracle stand-in (an embedded H2 database, one per name). */
class OracleTemplateStoreTest {

	/**
	 * Prefix of every pool property. SETTINGS holds name and value pairs that are appended to it
	 * and together make a complete valid pool setup.
	 */
	private static final String POOL = "lanrarix.localpool.database.template.store.";
	private static final String[] SETTINGS = { "vendor", "oracle", "type", "thin", "host", "127.0.0.1", "port", "1521",
			"username", "lanrarix", "password", "secret", "max.connections", "2", "login.timeout", "5", "pool.timeout", "5" };

	/** @return the URL of the database dbname, in which the sql (or else the shipped schema) has run */
	private static String database(String dbname, String sql) throws Exception {
		// The database name ends the URL, so each name addresses its own database.
		String url = "jdbc:oracle:thin:@127.0.0.1:1521:" + dbname;
		Class.forName("oracle.jdbc.driver.OracleDriver");
		try (Connection c = DriverManager.getConnection(url, "lanrarix", "secret"); Statement s = c.createStatement()) {
			// With no SQL given, the schema script from the classpath creates the table.
			s.execute(sql != null ? sql : "RUNSCRIPT FROM 'classpath:/com/lanrarix/template/store/database/template_store.sql'");
		}
		return url;
	}

	private static OracleTemplateStore store(String dbname, String sql) throws Exception {
		return new OracleTemplateStore(new PooledDataSource(database(dbname, sql), 2, 5, 5, "lanrarix", "secret"));
	}

	private static void store(TemplateStore store, TemplateIdentifier id, String working, boolean overwrite) throws Exception {
		// The original time is fixed at 1000000, and the analysis MD5 is derived from the working
		// text, e.g. "working" gives "md5-working", so tests can tell which version was stored.
		store.storeTemplate(id, in("original of " + id.getName()), 1000000L, in(working), analysis("md5-" + working), null,
				overwrite, false, null, null, true, null);
	}

	/** An analysis of a static PDF. */
	private static TemplateAnalysis pdfAnalysis() {
		// Every method answers whether its own return type is boolean, so every boolean query of
		// this analysis returns true.
		InvocationHandler h = (InvocationHandler & Serializable) (proxy, m, args) -> m.getReturnType() == boolean.class;
		return (TemplateAnalysis) Proxy.newProxyInstance(TemplateAnalysis.class.getClassLoader(),
				new Class<?>[] { TemplateAnalysis.class }, h);
	}

	/** Sets the DATABASE location and the pool settings (name, value, ...) and initialises the factory. */
	private static void initialise(String dbname, String... settings) throws Exception {
		System.setProperty(TemplateStoreFactory.PROPERTY_STORE_LOCATION, "DATABASE");
		System.setProperty("lanrarix.database.template.store.datasource", "localpool");
		System.setProperty(POOL + "dbname", dbname);
		// Defaults go in first and the extra pairs after them, so an extra pair replaces the
		// default of the same name; e.g. "password", "" empties the password.
		for (int i = 0; i < SETTINGS.length; i += 2) {
			System.setProperty(POOL + SETTINGS[i], SETTINGS[i + 1]);
		}
		for (int i = 0; i < settings.length; i += 2) {
			System.setProperty(POOL + settings[i], settings[i + 1]);
		}
		DMProperties.initialise();
		TemplateStoreFactory.initialise();
	}

	@AfterEach
	void release() {
		TemplateStoreFactory.release();
		System.clearProperty(TemplateStoreFactory.PROPERTY_STORE_LOCATION);
		System.clearProperty("lanrarix.database.template.store.datasource");
		System.clearProperty(POOL + "dbname");
		// Every name the tests override is also in SETTINGS, so this loop clears the overrides
		// too.
		for (int i = 0; i < SETTINGS.length; i += 2) {
			System.clearProperty(POOL + SETTINGS[i]);
		}
	}

	@Test
	void factoryStoreFetchesListsAndDeletesThroughTheDatabase() throws Exception {
		// Writing through direct and reading through the factory's store both reach the FACTORY
		// database.
		OracleTemplateStore direct = store("FACTORY", null);
		initialise("FACTORY");
		TemplateIdentifier id = new TemplateIdentifier("t.odt", new TemplateContext("a/b"));
		store(direct, id, "working", false);
		store(direct, new TemplateIdentifier("u.odt", new TemplateContext("a")), "u", false);

		TemplateStore store = TemplateStoreFactory.getStore();
		assertEquals("working", read(store.getTemplate(id).getInputStream()));
		// "/a/" with recursion finds both a/b/t.odt and a/u.odt, so surrounding slashes are
		// expected not to matter.
		assertEquals(2, store.findByContext(new TemplateContext("/a/"), true).length);
		store.deleteTemplate(id);
		assertEquals(-1L, direct.getTemplateStoredTime(id));
		store.deleteAll();
		// An emptied store answers null rather than an empty array.
		assertNull(direct.findByContext(new TemplateContext(""), true));
	}

	@Test
	void factoryRefusesBadSettingsUnknownVendorAndWrongTable() throws Exception {
		// Bad settings make initialise throw. release is called by hand between cases because
		// @AfterEach runs only once the whole test has finished.
		IllegalArgumentException missing = assertThrows(IllegalArgumentException.class, () -> initialise("REFUSED", "password", ""));
		assertEquals("Property " + POOL + "password not specified.", missing.getMessage());
		release();
		IllegalArgumentException numeric = assertThrows(IllegalArgumentException.class, () -> initialise("REFUSED", "pool.timeout", "x"));
		assertEquals("Property " + POOL + "pool.timeout must be numeric.", numeric.getMessage());
		release();

		List<LogRecord> logged = new ArrayList<LogRecord>();
		Handler handler = new Handler() {
			public void publish(LogRecord r) {
				logged.add(r);
			}

			public void flush() {
			}

			public void close() {
			}
		};
		Logger log = Logger.getLogger(TemplateStoreFactory.class.getName());
		log.addHandler(handler);
		try {
			// An unknown vendor doesn't make initialise throw; the factory logs it and is left
			// with no store, so getStore throws IllegalStateException.
			initialise("REFUSED", "vendor", "mysql");
			assertTrue(logged.stream().anyMatch(r -> r.getMessage().equals("Unknown database vendor: mysql")));
			assertThrows(IllegalStateException.class, () -> TemplateStoreFactory.getStore());
			release();

			// This table lacks ORIGINAL_CONTENT and declares WORKING_CONTENT as VARCHAR2(9), and
			// the logged structure error is expected to name both columns.
			database("WRONG", "CREATE TABLE TEMPLATE_STORE (CONTEXT_PATH VARCHAR2(1000), TEMPLATE_NAME VARCHAR2(255), WORKING_CONTENT VARCHAR2(9))");
			initialise("WRONG");
			assertTrue(logged.stream().anyMatch(r -> r.getThrown() instanceof DatabaseTemplateStoreTableStructureException
					&& r.getThrown().getMessage().contains("ORIGINAL_CONTENT") && r.getThrown().getMessage().contains("WORKING_CONTENT")));
			assertThrows(IllegalStateException.class, () -> TemplateStoreFactory.getStore());
		} finally {
			// Removed in finally so the handler doesn't stay on the shared logger after the test.
			log.removeHandler(handler);
		}
	}

	@Test
	void storedTemplatesKeepOriginalWorkingFormAnalysisAndTimes() throws Exception {
		OracleTemplateStore store = store("STORE", null);
		TemplateIdentifier id = new TemplateIdentifier("t.odt", new TemplateContext("a/b"));
		store(store, id, "working", false);
		// a static PDF: no working form, the original is worked with and keeps its time
		TemplateIdentifier pdf = new TemplateIdentifier("p.pdf");
		// The PDF is stored with no working stream and an original time of 2000000. That time
		// becomes both its stored time and its original last-modified time, while t.odt's stored
		// time is later than its original's.
		store.storeTemplate(pdf, in("pdf"), 2000000L, null, pdfAnalysis(), null, false, false, null, null, true, null);

		Template t = store.getTemplate(id);
		assertEquals("working", read(t.getInputStream()));
		assertEquals("md5-working", t.getAnalysis().getOriginalMD5());
		assertEquals(1000000L, t.getDetails().getOriginalLastModified());
		assertEquals("original of t.odt", read(store.getOriginalTemplate(id)));
		assertTrue(store.getTemplateStoredTime(id) > 1000000L);
		assertEquals("pdf", read(store.getOriginalTemplate(pdf)));
		assertEquals(2000000L, store.getTemplateStoredTime(pdf));
		assertEquals(2000000L, store.getTemplate(pdf).getDetails().getOriginalLastModified());

		assertEquals(id, store.findByContext(new TemplateContext("a/b"), false)[0]);
		// A non-recursive search sees only templates directly in a context: "a" holds none and
		// gives null, and "/" gives the root's p.pdf.
		assertNull(store.findByContext(new TemplateContext("a"), false));
		assertEquals(pdf, store.findByContext(new TemplateContext("/"), false)[0]);
		assertEquals(2, store.findByContext(new TemplateContext(""), true).length);
		// Without recursion nothing held directly in "a" is deleted, so a/b/t.odt stays until the
		// recursive delete.
		store.deleteTemplates(new TemplateContext("a"), false);
		assertEquals(1, store.findByContext(new TemplateContext("a"), true).length);
		store.deleteTemplates(new TemplateContext("a"), true);
		assertEquals(-1L, store.getTemplateStoredTime(id));
		store.deleteTemplate(pdf);
		assertNull(store.findByContext(new TemplateContext(""), true));
	}

	@Test
	void missingTableMissingAndExistingTemplatesAndCorruptAnalysisAreRefused() throws Exception {
		assertThrows(DatabaseTemplateStoreTableStructureException.class, () -> store("EMPTY", "CREATE TABLE OTHER (X INT)"));

		OracleTemplateStore store = store("ERRORS", null);
		TemplateIdentifier id = new TemplateIdentifier("t.odt", new TemplateContext("a"));
		store(store, id, "first", false);
		TemplateIdentifier missing = new TemplateIdentifier("missing.odt", new TemplateContext("a"));
		assertThrows(TemplateNotFoundException.class, () -> store.getTemplate(missing));
		assertThrows(TemplateNotFoundException.class, () -> store.getOriginalTemplate(missing));
		assertThrows(TemplateNotFoundException.class, () -> store.getTemplateAnalysis(missing));
		assertThrows(TemplateAlreadyExistsException.class, () -> store(store, id, "second", false));
		store(store, id, "second", true);
		assertEquals("second", read(store.getTemplate(id).getInputStream()));

		// Overwrites ANALYSIS in every row (here only t.odt's) with bytes that don't read back as
		// an analysis, which must be reported as a corrupt-analysis error.
		database("ERRORS", "UPDATE TEMPLATE_STORE SET ANALYSIS = X'ACED000500'");
		assertTrue(assertThrows(TemplateStoreException.class, () -> store.getTemplateAnalysis(id)).isAnalysisCorruptError());
	}
}
