/*
 * Builds one process-wide TemplateStore from a configured location and caches it, then hands out
 * thin wrappers around it. initialise must run first: it picks a location (a temporary directory
 * when none is set), and getStore(String) turns that into a custom, database or file store.
 * Depending on properties, it layers compression and RAM-cache wrappers on top, and the outermost
 * layer is an analyzing store loaded by reflection. The public getStore overloads fail until that
 * cache is set, and each returns a PresetTemplateStore that fixes the analysis settings for
 * storeTemplate. release clears the cache and stops the source monitor.
 */
package com.lanrarix.template.store;

import com.lanrarix.template.Template;
import com.lanrarix.template.TemplateAlreadyExistsException;
import com.lanrarix.template.TemplateDetails;
import com.lanrarix.template.TemplateNotFoundException;
import com.lanrarix.template.TemplateStoreException;
import com.lanrarix.template.analysis.TemplateAnalysis;
import com.lanrarix.template.store.database.DatabaseTemplateStoreTableStructureException;
import com.lanrarix.template.store.database.OracleTemplateStore;
import com.lanrarix.template.store.database.PooledDataSource;
import com.lanrarix.template.store.file.FileTemplateStore;
import com.lanrarix.util.DMProperties;
import com.lanrarix.util.FileUtilities;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;
import com.lanrarix.util.properties.PropertiesProvider;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;
import java.util.HashSet;

public class TemplateStoreFactory {

	static final Logger log = LogManager.getLogger(TemplateStoreFactory.class);

	/**
	 * Property keys; the first three are read by the helper methods at the end of the class to
	 * supply default analysis settings, and the store location key is read by initialise.
	 */
	public static final String PROPERTY_PLAINTEXT_FIELD_PREFIX = "lanrarix.analyzer.field.plainText.prefix";
	public static final String PROPERTY_PLAINTEXT_FIELD_SUFFIX = "lanrarix.analyzer.field.plainText.suffix";
	public static final String PROPERTY_FIELD_ALLOW_PADDED = "lanrarix.analyzer.field.allowPadded";
	public static final String PROPERTY_STORE_LOCATION = "lanrarix.template.store.location";
	/**
	 * Monitor keys are read only by initialise; the period falls back to 5 when unset.
	 */
	static final String PROPERTY_TEMPLATE_MONITOR_SOURCE_PATH = "lanrarix.template.monitor.sourcepath";
	static final String PROPERTY_TEMPLATE_MONITOR_CONTEXT = "lanrarix.template.monitor.context";
	static final String PROPERTY_TEMPLATE_MONITOR_PERIOD = "lanrarix.template.monitor.period";

	/**
	 * Matched against the lowercased location, so "CUSTOM:" and "Custom:" are accepted too, while
	 * the class name keeps its original case.
	 */
	private static final String CUSTOM_STORE_PREFIX = "custom:";

	// cached instance
	private static TemplateStore activeStore = null;

	/**
	 * In this class the set is only ever cleared, by release.
	 */
	private static final HashSet registeredEntries = new HashSet();

	/**
	 * @return a configured store instance
	 */
	public static TemplateStore getStore() {
		// The prefix, suffix and padding settings are re-read from DMProperties on every call, so
		// a property change affects wrappers created afterwards.
		if (activeStore == null) {
			throw new IllegalStateException("Store not available.  Initialize the factory first");
		}
		return getStore(isTemplateErrorsFatal(), getPlainTextFieldPrefix(), getPlainTextFieldSuffix(), getAllowPaddedFields());
	}

	/**
	 * @param templateErrorsFatal
	 * @param plainTextFieldPrefix
	 * @param plainTextFieldSuffix
	 * @param allowPaddedFields
	 * @return a configured store instance
	 */
	public static TemplateStore getStore(boolean templateErrorsFatal, String plainTextFieldPrefix, String plainTextFieldSuffix, boolean allowPaddedFields) {
		if (activeStore == null) {
			throw new IllegalStateException("Store not available.  Initialize the factory first");
		}
		// Each call creates a new wrapper around the same cached store with no properties
		// provider; wrappers built with equal settings compare equal.
		return new PresetTemplateStore(activeStore, templateErrorsFatal, plainTextFieldPrefix, plainTextFieldSuffix, allowPaddedFields, null);
	}

	/**
	 * @param templateErrorsFatal
	 * @param plainTextFieldPrefix
	 * @param plainTextFieldSuffix
	 * @param allowPaddedFields
	 * @param propertiesProvider
	 * @return a configured store instance
	 */
	public static TemplateStore getStore(boolean templateErrorsFatal, String plainTextFieldPrefix, String plainTextFieldSuffix, boolean allowPaddedFields, PropertiesProvider propertiesProvider) {
		if (activeStore == null) {
			throw new IllegalStateException("Store not available.  Initialize the factory first");
		}
		return new PresetTemplateStore(activeStore, templateErrorsFatal, plainTextFieldPrefix, plainTextFieldSuffix, allowPaddedFields, propertiesProvider);
	}

	/**
	 * @param templateErrorsFatal
	 * @return a configured store instance
	 */
	public static TemplateStore getStore(boolean templateErrorsFatal) {
		if (activeStore == null) {
			throw new IllegalStateException("Store not available.  Initialize the factory first");
		}
		// Only the fatal-errors flag comes from the caller; the other settings are read from
		// DMProperties as in the no-argument overload.
		return new PresetTemplateStore(activeStore, templateErrorsFatal, getPlainTextFieldPrefix(), getPlainTextFieldSuffix(), getAllowPaddedFields(), null);
	}

	/**
	 * Obtain a template store
	 * 
	 * @param location
	 *            special string denoting location of template store
	 * 
	 * @return a TemplateStore instance or null if the user attempted to register a
	 *         custom store and that instantiation failed
	 */
	private static synchronized TemplateStore getStore(String location) {

		// Builds the store only on the first successful call; once activeStore is set, the
		// location argument is ignored and the cached store is returned.
		if (activeStore == null) {

			TemplateStore templateStore = null;

			// The remainder after the prefix is a class name, optionally followed by a colon and a
			// single constructor argument.
			if (location.toLowerCase().startsWith(CUSTOM_STORE_PREFIX)) {
				// custom:com.lanrarix.sample.AwesomeDocumentStore
				// custom:com.lanrarix.sample.OracleDocumentStore:datasource
				// custom:com.lanrarix.sample.SampleDocumentStore:/usr/local/lanrarix/store

				String specifics = location.substring(CUSTOM_STORE_PREFIX.length());

				String className = null;
				String constructionParam = null;
				// Splits at the first colon only, so the argument may itself contain colons:
				// "custom:com.example.S:C:\store" gives class "com.example.S" and argument
				// "C:\store".
				int colonPos = specifics.indexOf(':');
				if (colonPos == -1) {
					className = specifics;
				} else {
					className = specifics.substring(0, colonPos);
					constructionParam = specifics.substring(colonPos + 1);
					// A trailing colon, as in "custom:com.example.S:", leaves an empty argument,
					// which is treated as absent so the no-argument constructor is used.
					if (constructionParam != null && constructionParam.length() == 0) {
						constructionParam = null;
					}
				}

				log.info("Custom Template Store activating: class=[" + className + "] param=[" + constructionParam + "]");

				@SuppressWarnings("rawtypes")
				Class customStoreClass = null;
				// Loads through this factory's own class loader and runs the class's static
				// initializers.
				ClassLoader loader = TemplateStoreFactory.class.getClassLoader();

				try {
					customStoreClass = Class.forName(className, true, loader);
					if (constructionParam == null) {
						log.info("Invoking no-argument constructor for custom TemplateStore");
						// Needs an accessible no-argument constructor.
						templateStore = (TemplateStore) customStoreClass.newInstance();
					} else {
						log.info("Invoking constructor with single String param for custom TemplateStore");
						@SuppressWarnings("unchecked")
						Constructor construct = customStoreClass.getConstructor(new Class[] { String.class });
						templateStore = (TemplateStore) construct.newInstance(new Object[] { constructionParam });
					}
				} catch (ClassNotFoundException e) {
					// Every reflective failure is logged at fatal level and leaves templateStore
					// null; a class that is not a TemplateStore fails the cast with a
					// ClassCastException, which is not caught here.
					log.fatal("Unable to instantiate custom Template Store", e);
				} catch (InstantiationException e) {
					log.fatal("Unable to instantiate custom Template Store", e);
				} catch (IllegalAccessException e) {
					log.fatal("Unable to instantiate custom Template Store", e);
				} catch (IllegalArgumentException e) {
					log.fatal("Unable to instantiate custom Template Store", e);
				} catch (SecurityException e) {
					log.fatal("Unable to instantiate custom Template Store", e);
				} catch (InvocationTargetException e) {
					log.fatal("Unable to instantiate custom Template Store", e);
				} catch (NoSuchMethodException e) {
					log.fatal("Unable to instantiate custom Template Store", e);
				}

				// Returning before activeStore is assigned leaves nothing cached, so a later
				// initialise tries again.
				if (templateStore == null) {
					return null;
				} else {
					log.info("Custom template store activated.");
				}
			} else if ("DATABASE".equals(location)) {
				log.info("Database Template Store activating");
				// "DATABASE" must match exactly, unlike the custom prefix; an
				// IllegalArgumentException from missing properties is not caught here and
				// propagates to the caller of initialise.
				templateStore = getDatabaseStore();
				// Other failures are only logged and give null: as for a custom store, nothing is
				// cached.
				if (templateStore == null) {
					return null;
				}
			} else {
				log.debug("File Template Store activating");
				// Any other location is taken as a filesystem path for the file-based store.
				templateStore = new FileTemplateStore(new File(location));
			}

			// These four flags control only how the base store is wrapped; the PDF flag is logged
			// but not otherwise used in this method.
			boolean storageCompressionPreference = DMProperties.getBoolean("lanrarix.store.workingstream.compress");

			boolean cachingStoreRequired = DMProperties.getBoolean("lanrarix.store.cache.enabled");

			boolean inflateBeforeCaching = DMProperties.getBoolean("lanrarix.store.cache.workingstream.inflateBeforeCaching");

			boolean staticPdfEnabled = DMProperties.getBoolean("lanrarix.store.pdf.enabled");

			log.debug("compressing working stream:" + storageCompressionPreference);
			log.debug("template ram cache:" + cachingStoreRequired);
			log.debug("inflate before cache:" + inflateBeforeCaching);
			log.debug("static PDF templates enabled:" + staticPdfEnabled);

			// At most one of the two compression branches runs: with inflateBeforeCaching set,
			// compression sits inside the cache, otherwise it wraps the cache from outside.
			if (storageCompressionPreference && inflateBeforeCaching) {
				templateStore = new CompressingTemplateStore(templateStore);
			}

			if (cachingStoreRequired) {
				// Defaults: -1 for the per-template limit and 5000000 for the total cache size.
				int maxTemplateSize = DMProperties.getInt("lanrarix.store.cache.maxTemplateSize", -1);
				int maxCacheSize = DMProperties.getInt("lanrarix.store.cache.maxSize", 5000000);
				templateStore = new CachingTemplateStore(templateStore, maxTemplateSize, maxCacheSize);
			}

			if (storageCompressionPreference && !inflateBeforeCaching) {
				templateStore = new CompressingTemplateStore(templateStore);
			}

			try {
				@SuppressWarnings("rawtypes")
				Class filterClass;
				// The analyzing class is looked up by name and needs a public constructor taking a
				// TemplateStore; activeStore is assigned only when this step succeeds, and each
				// failure is logged at error level.
				filterClass = Class.forName("com.lanrarix.template.store.openoffice.ODFAnalyzingStore");
				@SuppressWarnings("unchecked")
				Constructor analyzer = filterClass.getConstructor(TemplateStore.class);
				activeStore = (TemplateStore) analyzer.newInstance(templateStore);

			} catch (InstantiationException e) {
				log.error("Unable to initialize the store", e);
			} catch (IllegalAccessException e) {
				log.error("Unable to initialize the store", e);
			} catch (ClassNotFoundException e) {
				log.error("Unable to initialize the store", e);
			} catch (IllegalArgumentException e) {
				log.error("Unable to initialize the store", e);
			} catch (SecurityException e) {
				log.error("Unable to initialize the store", e);
			} catch (InvocationTargetException e) {
				log.error("Unable to initialize the store", e);
			} catch (NoSuchMethodException e) {
				log.error("Unable to initialize the store", e);
			}
		}

		// Either the store just built or the one cached by an earlier call.
		return activeStore;
	}

	/**
	 * Requires a non-empty datasource property before building the locally pooled Oracle store;
	 * the property's value is checked but not passed on.
	 */
	private static synchronized TemplateStore getDatabaseStore() throws IllegalArgumentException {

		// See if the template store is configured to use a data source
		String datasource = DMProperties.getString("lanrarix.database.template.store.datasource");

		if ((datasource != null) && (!datasource.equals(""))) {
			return getDatabaseStoreWithLocallyPooledConnections();
		}

		throw new IllegalArgumentException("Property lanrarix.database.template.store.datasource not specified.");
	}

	/**
	 * Reads ten required properties, validates them, and builds a JDBC URL and connection pool;
	 * configuration errors throw IllegalArgumentException, while driver and database errors are
	 * logged and yield null.
	 */
	private static synchronized TemplateStore getDatabaseStoreWithLocallyPooledConnections() throws IllegalArgumentException {

		// See if the template store is configured to use locally pooled
		// connections
		String vendor = DMProperties.getString("lanrarix.localpool.database.template.store.vendor");
		String type = DMProperties.getString("lanrarix.localpool.database.template.store.type");
		String host = DMProperties.getString("lanrarix.localpool.database.template.store.host");
		String port = DMProperties.getString("lanrarix.localpool.database.template.store.port");
		String database = DMProperties.getString("lanrarix.localpool.database.template.store.dbname");
		String username = DMProperties.getString("lanrarix.localpool.database.template.store.username");
		String password = DMProperties.getString("lanrarix.localpool.database.template.store.password");
		String maxStr = DMProperties.getString("lanrarix.localpool.database.template.store.max.connections");
		String loginTimeoutStr = DMProperties.getString("lanrarix.localpool.database.template.store.login.timeout");
		String timeoutStr = DMProperties.getString("lanrarix.localpool.database.template.store.pool.timeout");

		// Placeholder values, overwritten by parsing before they are used.
		int max = 0;
		int loginTimeout = 0;
		int timeout = 0;

		StringBuffer connection;

		// Each property is checked in turn, and the first one that is null or empty stops the
		// method with its own message.
		if (vendor == null || vendor.equals("")) {
			throw new IllegalArgumentException("Property lanrarix.localpool.database.template.store.vendor not specified.");
		}

		if (type == null || type.equals("")) {
			throw new IllegalArgumentException("Property lanrarix.localpool.database.template.store.type not specified.");
		}

		if (host == null || host.equals("")) {
			throw new IllegalArgumentException("Property lanrarix.localpool.database.template.store.host not specified.");
		}

		if (port == null || port.equals("")) {
			throw new IllegalArgumentException("Property lanrarix.localpool.database.template.store.port not specified.");
		}

		if (database == null || database.equals("")) {
			throw new IllegalArgumentException("Property lanrarix.localpool.database.template.store.dbname not specified.");
		}

		if (username == null || username.equals("")) {
			throw new IllegalArgumentException("Property lanrarix.localpool.database.template.store.username not specified.");
		}

		if (password == null || password.equals("")) {
			throw new IllegalArgumentException("Property lanrarix.localpool.database.template.store.password not specified.");
		}

		if (maxStr == null || maxStr.equals("")) {
			throw new IllegalArgumentException("Property lanrarix.localpool.database.template.store.max.connections not specified.");
		}

		if (loginTimeoutStr == null || loginTimeoutStr.equals("")) {
			throw new IllegalArgumentException("Property lanrarix.localpool.database.template.store.login.timeout not specified.");
		}

		if (timeoutStr == null || timeoutStr.equals("")) {
			throw new IllegalArgumentException("Property lanrarix.localpool.database.template.store.pool.timeout not specified.");
		}

		// new Integer rejects non-numeric text with a NumberFormatException, which is rethrown
		// with the property name.
		try {
			max = (new Integer(maxStr)).intValue();
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("Property lanrarix.localpool.database.template.store.max.connections must be numeric.");
		}

		// At least one connection is required: "0" is rejected, "1" passes.
		if (max < 1) {
			throw new IllegalArgumentException("Property lanrarix.localpool.database.template.store.max.connections must be zero of greater.");
		}

		try {
			loginTimeout = (new Integer(loginTimeoutStr)).intValue();
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("Property lanrarix.localpool.database.template.store.login.timeout must be numeric.");
		}

		// Both timeouts accept zero; only negative values are rejected.
		if (loginTimeout < 0) {
			throw new IllegalArgumentException("Property lanrarix.localpool.database.template.store.login.timeout must be greater than zero.");
		}

		try {
			timeout = (new Integer(timeoutStr)).intValue();
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("Property lanrarix.localpool.database.template.store.pool.timeout must be numeric.");
		}

		if (timeout < 0) {
			throw new IllegalArgumentException("Property lanrarix.localpool.database.template.store.pool.timeout must be zero or greater.");
		}

		// Built before the try block so the SQLException handler can include the URL in its log
		// message.
		connection = new StringBuffer("jdbc:oracle:");
		try {
			if ("oracle".equals(vendor)) {
				Class.forName("oracle.jdbc.driver.OracleDriver");
				// For example, type "thin", host "dbhost", port "1521" and database "ORCL" give
				// "jdbc:oracle:thin:@dbhost:1521:ORCL".
				connection.append(type).append(":@").append(host).append(":").append(port).append(":").append(database);
				
				// Loading the driver class first registers it with JDBC before the pool opens
				// connections.
				return new OracleTemplateStore(new PooledDataSource(connection.toString(), max, loginTimeout, timeout, username, password));

			} else {
				log.error("Unknown database vendor: " + vendor);
			}
		} catch (ClassNotFoundException e) {
			log.error("An error occurred creating the Oracle template store.", e);
		} catch (SQLException e) {
			log.error("An error occurred creating the Oracle template store.  JDBC connection is: " + connection.toString(), e);
		} catch (DatabaseTemplateStoreTableStructureException e) {
			log.error("An error occurred creating the Oracle template store.", e);
		}

		// Reached after an unknown vendor and after each caught exception, so every such case ends
		// with this warning and null.
		log.warn("Database store vendor unknown: " + vendor);
		return null;

	}

	/**
	 * Initialize the store.
	 * 
	 * @throws TemplateStoreException
	 */
	public static synchronized void initialise() throws TemplateStoreException {
		// An unset location makes the store live in a fresh temporary directory for the life of
		// the JVM.
		String location = DMProperties.getString(PROPERTY_STORE_LOCATION);
		if (location == null) {
			if (log.isDebugEnabled()) {
				log.debug("\"" + PROPERTY_STORE_LOCATION + "\" not set - using a temp area");
			}
			try {
				// Declared final so the shutdown hook's anonymous class can capture it.
				final File tempDir = FileUtilities.createTempDir("lanrarix", "templatestore");
				location = tempDir.getPath();

				// hook onto the shutdown chain to ensure
				// we don't hang onto the temp area
				Thread hook = new Thread(new Runnable() {
					public void run() {
						FileUtilities.delete(tempDir);
					}
				}, "DMTempStoreCleaner");
				// The hook deletes the temporary directory when the JVM exits, so its templates do
				// not survive a restart.
				Runtime.getRuntime().addShutdownHook(hook);
			} catch (IOException e) {
				// A failure to create the temporary area is rethrown as TemplateStoreException,
				// keeping the IOException as its cause.
				throw new TemplateStoreException(e.getMessage(), e);
			}
		}

		log.debug("Template store location:" + location);

		// initialise
		getStore(location);

		// The source monitor is started only when a source path is set; it watches the cached
		// activeStore every period, with an optional default context.
		String monitorPath = DMProperties.getString(PROPERTY_TEMPLATE_MONITOR_SOURCE_PATH);
		if (monitorPath != null) {
			int period = DMProperties.getInt(PROPERTY_TEMPLATE_MONITOR_PERIOD, 5);
			String defaultContext = DMProperties.getString(PROPERTY_TEMPLATE_MONITOR_CONTEXT);
			TemplateContext context = (defaultContext != null ? new TemplateContext(defaultContext) : null);
			TemplateSourceMonitor.start(activeStore, monitorPath, period, context, null);
		}
	}

	/**
	 * Release access to the template store to free up resources.
	 */
	public static synchronized void release() {
		// After this, every public getStore overload throws IllegalStateException until initialise
		// runs again; wrappers already handed out still hold the old store.
		activeStore = null;
		registeredEntries.clear();

		TemplateSourceMonitor.shutdown();
	}

	/**
	 * Delegates every operation to the cached store unchanged, except storeTemplate, where it
	 * supplies the settings fixed at construction.
	 */
	public static class PresetTemplateStore implements TemplateStore {
		final TemplateStore delegate;
		final boolean templateErrorsFatal;
		final String plainTextFieldPrefix;
		final String plainTextFieldSuffix;
		final boolean allowPaddedFields;
		final PropertiesProvider propertiesProvider;

		/**
		 * Private, so instances come only from the factory's getStore overloads.
		 */
		private PresetTemplateStore(TemplateStore delegate, boolean templateErrorsFatal, String plainTextFieldPrefix,
				String plainTextFieldSuffix, boolean allowPaddedFields, PropertiesProvider propertiesProvider) {
			this.delegate = delegate;
			this.templateErrorsFatal = templateErrorsFatal;
			this.plainTextFieldPrefix = plainTextFieldPrefix;
			this.plainTextFieldSuffix = plainTextFieldSuffix;
			this.allowPaddedFields = allowPaddedFields;
			this.propertiesProvider = propertiesProvider;
		}

		/**
		 * Combines the fields with the usual prime 31; 1231 and 1237 are the values
		 * Boolean.hashCode uses for true and false. The properties provider is left out, matching
		 * equals.
		 */
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + (allowPaddedFields ? 1231 : 1237);
			result = prime * result + ((delegate == null) ? 0 : delegate.hashCode());
			result = prime * result + ((plainTextFieldPrefix == null) ? 0 : plainTextFieldPrefix.hashCode());
			result = prime * result + ((plainTextFieldSuffix == null) ? 0 : plainTextFieldSuffix.hashCode());
			result = prime * result + (templateErrorsFatal ? 1231 : 1237);
			return result;
		}

		/**
		 * Compares the delegate, prefix, suffix and both flags, allowing null prefix or suffix;
		 * two wrappers that differ only in properties provider are equal.
		 */
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			final PresetTemplateStore other = (PresetTemplateStore) obj;
			if (this.allowPaddedFields != other.allowPaddedFields) {
				return false;
			}
			if (this.delegate == null) {
				if (other.delegate != null) {
					return false;
				}
			} else if (!this.delegate.equals(other.delegate)) {
				return false;
			}
			if (this.plainTextFieldPrefix == null) {
				if (other.plainTextFieldPrefix != null) {
					return false;
				}
			} else if (!this.plainTextFieldPrefix.equals(other.plainTextFieldPrefix)) {
				return false;
			}
			if (this.plainTextFieldSuffix == null) {
				if (other.plainTextFieldSuffix != null) {
					return false;
				}
			} else if (!this.plainTextFieldSuffix.equals(other.plainTextFieldSuffix)) {
				return false;
			}
			if (this.templateErrorsFatal != other.templateErrorsFatal) {
				return false;
			}
			return true;
		}

		/**
		 * Pure pass-through methods; the preset settings play no part in them.
		 */
		public void deleteAll() throws TemplateStoreException {
			delegate.deleteAll();
		}

		public void deleteTemplate(TemplateIdentifier templateId) throws TemplateStoreException {
			delegate.deleteTemplate(templateId);
		}

		public void deleteTemplates(TemplateContext context, boolean includeSubContexts) throws TemplateStoreException {
			delegate.deleteTemplates(context, includeSubContexts);
		}

		public TemplateDetails[] findByContext(TemplateContext context, boolean includeSubContexts)
				throws IOException, TemplateStoreException {
			return delegate.findByContext(context, includeSubContexts);
		}

		public InputStream getOriginalTemplate(TemplateIdentifier templateId) throws IOException,
				TemplateNotFoundException {
			return delegate.getOriginalTemplate(templateId);
		}

		public Template getTemplate(TemplateIdentifier templateId) throws IOException, TemplateNotFoundException,
				TemplateStoreException {
			return delegate.getTemplate(templateId);
		}

		public TemplateAnalysis getTemplateAnalysis(TemplateIdentifier templateId) throws IOException,
				TemplateNotFoundException, TemplateStoreException {
			return delegate.getTemplateAnalysis(templateId);
		}

		public long getTemplateStoredTime(TemplateIdentifier templateId) throws TemplateStoreException {
			return delegate.getTemplateStoredTime(templateId);
		}

		public TemplateDetails storeTemplate(TemplateIdentifier templateId, InputStream originalTemplate,
				Long templateSize, InputStream originalWorkingStream, TemplateAnalysis templateAnalysis,
				InputStream workingStream, boolean immutable, boolean compress, String label, String notes,
				boolean allowPadded, PropertiesProvider properties) throws IOException, TemplateAlreadyExistsException,
				TemplateStoreException {

			// The arguments after immutable are not forwarded: in their places the delegate
			// receives this wrapper's fatal-errors flag, prefix, suffix, padding flag and
			// properties provider, in that order.
			return delegate.storeTemplate(templateId, originalTemplate, templateSize, originalWorkingStream,
					templateAnalysis, workingStream, immutable, templateErrorsFatal, plainTextFieldPrefix,
					plainTextFieldSuffix, allowPaddedFields, propertiesProvider);
		}
	}

	/**
	 * How worried should we be about corrupt templates
	 */
	static boolean isTemplateErrorsFatal() {
		// Defaults to false, so analysis errors are not fatal unless the property enables it.
		return DMProperties.getBoolean("lanrarix.analyzer.error.fatal", false);
	}

	/**
	 * Can return null when the property is unset; PresetTemplateStore's equals and hashCode
	 * tolerate a null prefix or suffix.
	 */
	static String getPlainTextFieldPrefix() {
		return DMProperties.getString(TemplateStoreFactory.PROPERTY_PLAINTEXT_FIELD_PREFIX);
	}

	static String getPlainTextFieldSuffix() {
		return DMProperties.getString(TemplateStoreFactory.PROPERTY_PLAINTEXT_FIELD_SUFFIX);
	}

	static boolean getAllowPaddedFields() {
		// Padded fields are allowed unless the property turns them off.
		return DMProperties.getBoolean(TemplateStoreFactory.PROPERTY_FIELD_ALLOW_PADDED, true);
	}

}
