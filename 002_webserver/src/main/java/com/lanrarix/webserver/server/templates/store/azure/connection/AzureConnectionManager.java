package com.lanrarix.webserver.server.templates.store.azure.connection;

import com.azure.storage.blob.BlobClient;
import com.azure.storage.blob.BlobContainerClient;
import com.lanrarix.template.TemplateStoreException;
import com.lanrarix.template.store.TemplateIdentifier;
import com.lanrarix.web.service.init.ServiceProperties;

import java.io.IOException;

/**
 * Holds the account and container names. Subclasses build the container client and pass it in
 * through setBlobContainer.
 */
public abstract class AzureConnectionManager {
	/**
	 * Setting for the account's blob endpoint, e.g. a local emulator's
	 * http://127.0.0.1:10000/account; unset, the account's cloud endpoint.
	 */
	private static final String ENDPOINT_PROP = "template.store.remote.azure.endpoint";

	private final String storageAccountName;
	private final String containerName;
	private BlobContainerClient blobContainer;
	
	public AzureConnectionManager(String storageAccountName, String containerName) {
		this.storageAccountName = storageAccountName;
		this.containerName = containerName;
	}
	
	/**
	 * Get the blob storage client for the given template identifier
	 * @param templateId the template to locate
	 * @return the blob client for the template
	 * @throws TemplateStoreException
	 * @throws IOException
	 */
	public BlobClient getBlobClient(TemplateIdentifier templateId) 
			throws TemplateStoreException, IOException {
		
		/*
		 * Path must not begin with "/" or get no folders in the bucket
		 */
		String key = templateId.getFullPath();
		// Strips every leading slash, so "//a/b.docx" becomes "a/b.docx". A path made only of
		// slashes becomes the empty key.
		while(key.startsWith("/")) {
			key = key.substring(1);
		}
		
		// setBlobContainer must have been called before this.
		BlobClient blob = blobContainer.getBlobClient(key);
		
		return blob;
	}

	/**
	 * The blob endpoint of the account.
	 */
	protected static String getEndpoint(String storageAccountName) {
		return ServiceProperties.getString(ENDPOINT_PROP, String.format("https://%s.blob.core.windows.net/", storageAccountName));
	}

	public String getStorageAccountName() {
		return storageAccountName;
	}

	public String getContainerName() {
		return containerName;
	}

	public BlobContainerClient getBlobContainer() throws IOException {
		return blobContainer;
	}
	
	public void setBlobContainer(BlobContainerClient blobContainer) {
		this.blobContainer = blobContainer;
	}

}
