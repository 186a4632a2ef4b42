/*
 * Reads storage settings with the S3 parameter parser, then fills an empty URL or an empty region
 * from service properties. Without those properties it falls back to the public Google endpoint
 * and the "us" region. newInstance is the only way to create an instance: it fills a mutable copy
 * and passes that copy to the private constructor.
 */
package com.lanrarix.webserver.server.templates.store.google;

import com.lanrarix.util.StringUtilities;
import com.lanrarix.web.service.init.ServiceProperties;
import com.lanrarix.webserver.server.templates.store.AWSS3Params;
import com.lanrarix.webserver.server.templates.store.AWSS3ParamsMutable;

/**
 * 
 * Google is AWSS3 Compatible so having it's own class makes it easy to track what was run on google
 *
 */
public class GoogleStorageParams extends AWSS3Params {
	private static final String GOOGLE_STORAGE_URL_DEFAULT_PROP = "template.store.remote.google.defaultUrl";
	private static final String GOOGLE_STORAGE_URL_DEFAULT_VALUE = "https://storage.googleapis.com";
	
	private static final String GOOGLE_STORAGE_REGION_DEFAULT_PROP = "template.store.remote.google.defaultRegion";
	private static final String GOOGLE_STORAGE_REGION_DEFAULT_VALUE = "us";
	
	private GoogleStorageParams(AWSS3Params params) {
		super(params);
	}

	public static GoogleStorageParams newInstance(String[] elements) {		
		AWSS3ParamsMutable base = new AWSS3ParamsMutable(elements);
		
		/**
		 * Supply Google defaults
		 */
		if (StringUtilities.isEmpty(base.getUrl())) {
			// Only an empty URL is replaced; a URL given in the elements is kept as it is.
			String defaultGoogleStorageUrl = ServiceProperties.getString(GOOGLE_STORAGE_URL_DEFAULT_PROP, GOOGLE_STORAGE_URL_DEFAULT_VALUE);
			base.setUrl(defaultGoogleStorageUrl);
		}
		if (StringUtilities.isEmpty(base.getRegion())) {
			// For example, elements with no region yield the configured default region, or "us"
			// when that property is unset.
			String defaultGoogleStorageRegion = ServiceProperties.getString(GOOGLE_STORAGE_REGION_DEFAULT_PROP, GOOGLE_STORAGE_REGION_DEFAULT_VALUE);
			base.setRegion(defaultGoogleStorageRegion);
		}
		
		return new GoogleStorageParams(base);
	}

	@Override
	public String toString() {
		return "Google Params " + this.toStringParams();
	}
}
