/*
 * Image store for Google Cloud Storage that reuses the S3 image adapter as it is and accepts only
 * the Google template adapter.
 */
package com.lanrarix.webserver.server.templates.store.google;

import com.lanrarix.webserver.server.templates.store.aws.AWSS3ImageStoreAdapter;

public class GoogleStorageImageStoreAdapter extends AWSS3ImageStoreAdapter {
	
	public GoogleStorageImageStoreAdapter(String prefix, GoogleStorageTemplateStoreAdapter templateAdapter) {
		super(prefix, templateAdapter);
	}

}
