/*
 * Template store for Google Cloud Storage that runs on the S3 template adapter and keeps the
 * Google parameters so that it can hand out a Google image adapter.
 */
package com.lanrarix.webserver.server.templates.store.google;

import com.lanrarix.webserver.server.templates.store.FetchOnDemandImageStoreAdapter;
import com.lanrarix.webserver.server.templates.store.aws.AWSS3TemplateStoreAdapter;

public class GoogleStorageTemplateStoreAdapter extends AWSS3TemplateStoreAdapter {
	private final GoogleStorageParams googleParams;
	
	public GoogleStorageTemplateStoreAdapter(GoogleStorageParams params) {
		super(params);	
		this.googleParams = params;
	}

	/** Images under the prefix plus "images/", through the Google image type. */
	@Override
	public FetchOnDemandImageStoreAdapter getImageAdaptor() {
		// Each call creates a new image adapter that shares this template adapter.
		return new GoogleStorageImageStoreAdapter(googleParams.getPrefix(), this);
	}
}
