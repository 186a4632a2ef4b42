/*
 * Connects to a storage account's blob container with the credential chain that
 * DefaultAzureCredentialBuilder assembles from the environment, then stores the container client
 * in the base class for later blob lookups. Construction either ends with the container set or
 * throws IOException.
 */
package com.lanrarix.webserver.server.templates.store.azure.connection;

import com.azure.identity.DefaultAzureCredentialBuilder;
import com.azure.storage.blob.BlobContainerClient;
import com.azure.storage.blob.BlobServiceClient;
import com.azure.storage.blob.BlobServiceClientBuilder;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;

import java.io.IOException;

public class AzureConnectionManagerDefault extends AzureConnectionManager{
	private static final Logger log = LogManager.getLogger(AzureConnectionManagerDefault.class);

	public AzureConnectionManagerDefault(
			String storageAccountName, 
			String containerName) throws IOException {
		
		super(storageAccountName, containerName);
		
		log.info("Azure storage connecting with Default Credentials Provider");
		
		/*
		 * Use the default credentials provider chain derived from the environment.
		 */
		try {
			// The endpoint comes from getEndpoint, so a configured endpoint such as a local
			// emulator takes the place of the account's cloud address.
			BlobServiceClient serviceClient = new BlobServiceClientBuilder()
				.endpoint(getEndpoint(storageAccountName))
				.credential(new DefaultAzureCredentialBuilder().build())
				.buildClient();
			
			BlobContainerClient containerClient = serviceClient.getBlobContainerClient(containerName);
			setBlobContainer(containerClient);
			
			log.info("Azure storage connected");
		} catch (RuntimeException e) {
			// Runtime errors from the builder are wrapped, so callers see the same IOException as
			// with the access-key connection.
			throw new IOException("Unable to connect", e);
		}		
	}
}
