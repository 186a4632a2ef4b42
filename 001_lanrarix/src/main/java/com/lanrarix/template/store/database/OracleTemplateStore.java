package com.lanrarix.template.store.database;

import com.lanrarix.template.Template;
import com.lanrarix.template.TemplateDetails;
import com.lanrarix.template.TemplateStoreException;
import com.lanrarix.template.analysis.TemplateAnalysis;
import com.lanrarix.template.store.TemplateContext;
import com.lanrarix.template.store.TemplateIdentifier;
import com.lanrarix.template.store.TemplateStore;
import com.lanrarix.util.properties.PropertiesProvider;

import java.io.InputStream;
import java.sql.SQLException;

/**
 * Placeholder for the DATABASE store step (step 10): it can't be built (see PooledDataSource), so
 * none of its methods is reached.
 */
public class OracleTemplateStore implements TemplateStore {

	public OracleTemplateStore(PooledDataSource dataSource) throws SQLException, DatabaseTemplateStoreTableStructureException {
		throw new SQLException("The database template store is not in this build");
	}

	public Template getTemplate(TemplateIdentifier templateId) throws TemplateStoreException {
		throw new UnsupportedOperationException();
	}

	public TemplateDetails storeTemplate(TemplateIdentifier templateId, InputStream origTemplateSource,
			Long origTemplateLastModified, InputStream workingTemplateSource, TemplateAnalysis analysis,
			InputStream thumbnail, boolean overwrite, boolean templateErrorsFatal, String plainTextFieldPrefix,
			String plainTextFieldSuffix, boolean allowPaddedFields, PropertiesProvider propertyOverrides) {
		throw new UnsupportedOperationException();
	}

	public TemplateDetails[] findByContext(TemplateContext context, boolean includeSubContexts) {
		throw new UnsupportedOperationException();
	}

	public InputStream getOriginalTemplate(TemplateIdentifier templateId) {
		throw new UnsupportedOperationException();
	}

	public TemplateAnalysis getTemplateAnalysis(TemplateIdentifier templateId) {
		throw new UnsupportedOperationException();
	}

	public long getTemplateStoredTime(TemplateIdentifier templateId) {
		throw new UnsupportedOperationException();
	}

	public void deleteTemplate(TemplateIdentifier templateId) {
		throw new UnsupportedOperationException();
	}

	public void deleteTemplates(TemplateContext context, boolean includeSubContexts) {
		throw new UnsupportedOperationException();
	}

	public void deleteAll() {
		throw new UnsupportedOperationException();
	}
}
