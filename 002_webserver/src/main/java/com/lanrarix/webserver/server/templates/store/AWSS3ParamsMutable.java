package com.lanrarix.webserver.server.templates.store;

/**
 * Placeholder (step 7) for step 9: S3 settings whose URL and region can be filled in after
 * parsing (Google's defaults).
 */
public class AWSS3ParamsMutable extends AWSS3Params {

    public AWSS3ParamsMutable(String[] elements) {
        super(elements);
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setRegion(String region) {
        this.region = region;
    }
}
