/*
 * Builds the blob container client for a storage account from one access string, which is used
 * either as a SAS token or as the account's shared key, and hands it to the base class so that
 * getBlobClient can resolve templates against it. The choice between the two is made once, in the
 * constructor. A runtime failure while building is reported as an IOException.
 */
package com.lanrarix.webserver.server.templates.store.azure.connection;

import com.azure.storage.blob.BlobContainerClient;
import com.azure.storage.blob.BlobServiceClient;
import com.azure.storage.blob.BlobServiceClientBuilder;
import com.azure.storage.common.StorageSharedKeyCredential;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;

import java.io.IOException;

public class AzureConnectionManagerAccessKey extends AzureConnectionManager{
	private static final Logger log = LogManager.getLogger(AzureConnectionManagerAccessKey.class);

	public AzureConnectionManagerAccessKey(
			String storageAccountName, 
			String containerName, 
			String storageAccountAccessCredential) throws IOException {
		
		super(storageAccountName, containerName);
		
		BlobServiceClient serviceClient;
		
		// a credential carrying a signature is treated as a SAS token
		boolean isSAS = storageAccountAccessCredential != null && storageAccountAccessCredential.indexOf("sig=") != -1;
		
		// Builder and credential errors arrive as runtime exceptions and are wrapped here, so
		// callers of the constructor need to handle only IOException.
		try {
			if (isSAS) {
				log.info("Azure storage connecting with SAS token");
		
				// The token is trimmed, so whitespace around a configured value does not become
				// part of the token.
				serviceClient = new BlobServiceClientBuilder()
						.endpoint(getEndpoint(storageAccountName))
						.sasToken(storageAccountAccessCredential.trim())
						.buildClient();
				
			} else {
				log.info("Azure storage connecting with Access Key");
				
				serviceClient = new BlobServiceClientBuilder()
						.endpoint(getEndpoint(storageAccountName))
						.credential(new StorageSharedKeyCredential(storageAccountName, storageAccountAccessCredential.trim()))
						.buildClient();
			}
			
			BlobContainerClient containerClient = serviceClient.getBlobContainerClient(containerName);
			setBlobContainer(containerClient);
			
			log.info("Azure storage connected");
		} catch (RuntimeException e) {
			throw new IOException("Unable to connect" , e);
		}
	}
}
