/*
 * Bundle filled by the server and sent to the console over GWT RPC. Every part has its own setter,
 * and fields left unset arrive as null.
 */
package com.lanrarix.webserver.shared;

import com.lanrarix.webserver.shared.config.ConfigBean;
import com.lanrarix.webserver.shared.filebrowser.TemplatesAndImages;
import com.lanrarix.webserver.shared.ui.UIConfiguration;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * What the console loads in one call: settings, status, templates and images, versions and UI
 * settings.
 */
public class MultiPayloadBean implements IsSerializable {

    /**
     * GWT RPC copies every non-final, non-transient field, so any field added here joins the
     * payload, and its type must itself be serializable by GWT. The implicit no-argument
     * constructor is what GWT RPC uses to rebuild the bean on the client.
     */
    private String saveResponseMsg;
    private ConfigBean configBean;
    private ServerStatusBean statusBean;
    private TemplatesAndImages templatesAndImages;
    private String version;
    private String build;
    private String engineVersion;
    private String converterVersion;
    private String javaVersion;
    private UIConfiguration uiConfiguration;
    private String apiDocsUrl;

    public void setSaveResponseMsg(String saveResponseMsg) {
        this.saveResponseMsg = saveResponseMsg;
    }

    public void setConfigBean(ConfigBean configBean) {
        this.configBean = configBean;
    }

    public void setStatusBean(ServerStatusBean statusBean) {
        this.statusBean = statusBean;
    }

    public void setTemplatesAndImages(TemplatesAndImages templatesAndImages) {
        this.templatesAndImages = templatesAndImages;
    }

    /**
     * Sets all five version texts together, so they only ever come from one call.
     */
    public void setVersionStrings(String version, String build, String engineVersion, String converterVersion,
                                  String javaVersion) {
        this.version = version;
        this.build = build;
        this.engineVersion = engineVersion;
        this.converterVersion = converterVersion;
        this.javaVersion = javaVersion;
    }

    public void setUIConfiguration(UIConfiguration uiConfiguration) {
        this.uiConfiguration = uiConfiguration;
    }

    public void setApiDocsUrl(String apiDocsUrl) {
        this.apiDocsUrl = apiDocsUrl;
    }
}
