package com.lanrarix.webserver.server.templates.store.google;

import com.lanrarix.webserver.server.templates.store.aws.AWSS3TemplateStoreAdapter;

/**
 * Same S3 template handling, tied to GoogleStorageParams and its Google defaults.
 */
public class GoogleStorageTemplateStoreAdapter extends AWSS3TemplateStoreAdapter {
	
	public GoogleStorageTemplateStoreAdapter(GoogleStorageParams params) {
		super(params);	
	}
}
