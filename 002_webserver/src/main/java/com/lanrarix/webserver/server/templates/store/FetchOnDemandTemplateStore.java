package com.lanrarix.webserver.server.templates.store;

import com.lanrarix.template.TemplateNotFoundException;
import com.lanrarix.template.TemplateStoreException;
import com.lanrarix.template.store.TemplateIdentifier;
import com.lanrarix.template.store.TemplateStore;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A Template Store where template files are downloaded to the local file system on demand.
 */
public interface FetchOnDemandTemplateStore extends TemplateStore
{
	/**
	 * Fetches the template from the underlying storage and writes it out to the
	 * given output stream.
	 * <i>Do not cache this template in a local file.</i>
	 */
	void sendTemplateTo(TemplateIdentifier t, OutputStream out)
			throws IOException,
			TemplateNotFoundException;

	/**
	 * Download the underlying template if it's not already downloaded
	 * to the local file system.
	 */
	void ensureDownloaded(TemplateIdentifier t) throws TemplateNotFoundException, TemplateStoreException, IOException;

	/**
	 * Whether the underlying file system always results in the downloading behaviour
	 * of {@link #ensureDownloaded(TemplateIdentifier)}.
	 */
	boolean isRemoteStorage();

	/**
	 * Gets the local file where the template is going to reside.
	 * This file may not exist yet, but its parent folder will exist.
	 */
	File getLocalTemplateFile(String id)
	  throws TemplateNotFoundException;
}
