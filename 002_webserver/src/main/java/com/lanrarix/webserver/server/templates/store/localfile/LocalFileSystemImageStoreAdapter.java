/*
 * Serves images straight from the local file system for the local template store. Each lookup
 * resolves the path against the root and checks it with the template adapter's
 * validateInsideTemplatesArea. A lookup then requires a regular file. Listing goes through the
 * template adapter's listFiles in image mode and runs only when a service property enables it.
 */
package com.lanrarix.webserver.server.templates.store.localfile;

import com.lanrarix.template.TemplateStoreException;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;
import com.lanrarix.web.service.init.ServiceProperties;
import com.lanrarix.webserver.server.templates.store.FetchOnDemandFileDetails;
import com.lanrarix.webserver.server.templates.store.FetchOnDemandImageStoreAdapter;
import com.lanrarix.webserver.server.templates.store.TemplatePathUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class LocalFileSystemImageStoreAdapter implements
		FetchOnDemandImageStoreAdapter {

	private static final Logger log = LogManager
			.getLogger(LocalFileSystemImageStoreAdapter.class);

	private static final String ROOT_PATH_IMAGES_SUFFIX = null;
	/**
	 * Read once when the class loads, with a default of false, so listImages returns an empty
	 * array unless the property is set.
	 */
	private static final boolean LIST_IMAGES_LOCALLY_ENABLED = ServiceProperties.getBoolean("template.store.local.listImages.enabled", false);
	
	private final LocalFileSystemTemplateStoreAdapter templateAdapter;
	private final String rootPath;

	public LocalFileSystemImageStoreAdapter(String prefix,
			LocalFileSystemTemplateStoreAdapter templateAdapter) {
		this.rootPath = TemplatePathUtils.combinePaths(prefix,
				ROOT_PATH_IMAGES_SUFFIX);
		this.templateAdapter = templateAdapter;
	}

	@Override
	public FetchOnDemandFileDetails getImageDetails(String path)
			throws FileNotFoundException, IOException {
		File foundImage = null;
		// With no root, the path is taken as given; a relative path then resolves against the
		// process working directory.
		if (rootPath == null) {
			foundImage = new File(path);
		} else {
			foundImage = new File(rootPath, path);
		}
		try {
			LocalFileSystemTemplateStoreAdapter
					.validateInsideTemplatesArea(rootPath, foundImage);
		} catch (IOException e) {
			log.error("Bad image location", e);
			// The original exception is logged here because the rethrown one carries only its
			// message, not the cause.
			throw new IOException(e.getMessage());
		}
		// Missing paths and directories both fail here, with a FileNotFoundException that names
		// the requested path.
		if (!foundImage.isFile()) {
			throw new FileNotFoundException(path);
		}
		// Images carry no MD5; only the modification time is reported.
		return new FetchOnDemandFileDetails(path, foundImage.lastModified(),
				null);
	}

	@Override
	public void downloadImage(String path, File toFile)
			throws FileNotFoundException, IOException {
		// noop .. already local
	}

	@Override
	public File getLocalImageFile(String path) throws IOException {
		File foundImage = null;
		if (rootPath == null) {
			foundImage = new File(path);
		} else {
			foundImage = new File(rootPath, path);
		}
		try {
			LocalFileSystemTemplateStoreAdapter
					.validateInsideTemplatesArea(rootPath, foundImage);
		} catch (IOException e) {
			log.error("Bad image location", e);
			throw new IOException(e.getMessage());
		}
		if (!foundImage.isFile()) {
			throw new FileNotFoundException(path);
		}
		return foundImage;
	}

	@Override
	public boolean isRemoteStorage() {
		return false;
	}

	@Override
	public FetchOnDemandFileDetails[] listImages() throws IOException {
		if (!LIST_IMAGES_LOCALLY_ENABLED) {
			return new FetchOnDemandFileDetails[0];
		}
		try {
			// Images are listed from this adapter's own root, and each result path is relative to
			// it with a leading "/".
			return templateAdapter.listFiles(rootPath, true);
		} catch (TemplateStoreException e) {
			log.error("Unable to list images", e);
			// The TemplateStoreException becomes an IOException; its message, when present,
			// follows a colon, e.g. "Unable to list images:no access".
			throw new IOException("Unable to list images"
					+ (e.getMessage() == null ? "" : (":" + e.getMessage())));
		}
	}

	@Override
	public String getRootPath() {
		return rootPath;
	}
}
