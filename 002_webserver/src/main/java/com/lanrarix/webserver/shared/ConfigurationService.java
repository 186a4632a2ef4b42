/*
 * GWT RPC interface for the console: each method is one remote call. The implementing servlet is
 * reached at the "configuration" path relative to the module's base URL.
 */
package com.lanrarix.webserver.shared;

import com.lanrarix.webserver.shared.config.ConfigBean;
import com.lanrarix.webserver.shared.config.InvalidConfigurationException;
import com.lanrarix.webserver.shared.filebrowser.TemplatesAndImages;

import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;
import com.google.gwt.user.client.rpc.XsrfProtectedService;

import java.util.List;

/**
 * The console's service: settings, server status, templates and images, sample data and test
 * renders. Calls carry the XSRF token that the token service hands out for the session.
 */
@RemoteServiceRelativePath("configuration")
public interface ConfigurationService extends XsrfProtectedService {

    /**
     * Returns the same bundle type as loadConfiguration, which has a field for the save response
     * message.
     */
    MultiPayloadBean saveConfiguration(boolean doRestart, ConfigBean bean)
            throws IllegalArgumentException, InvalidConfigurationException;

    MultiPayloadBean loadConfiguration();

    TemplatesAndImages getTemplatesAndImages() throws ServerException;

    void viewTemplate(String templatePath) throws ServerException;

    TemplateSampleDataPayload createSampleData(String templatePath, String templateFullPath, boolean jsonFormat,
                                               String accessKey);

    /**
     * Declares no checked exception, so a failure the caller should see has to travel in
     * RenderResultBean's error fields.
     */
    RenderResultBean render(String baseUrl, String templatePath, List<String> formats, String data,
                            String emailAddr, String accessKey, boolean devMode);
}
