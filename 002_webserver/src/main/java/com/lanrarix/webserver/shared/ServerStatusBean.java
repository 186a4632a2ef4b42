/*
 * Status snapshot sent to the console over GWT RPC. A new bean reports not running, mail not
 * operational and no remote store, since booleans start false and strings null.
 */
package com.lanrarix.webserver.shared;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * Whether the server is running and ready to render, and where its render service is.
 */
public class ServerStatusBean implements IsSerializable {

    /**
     * Each field crosses the wire as is; GWT RPC needs the implicit no-argument constructor to
     * rebuild the bean.
     */
    private boolean running;
    private boolean mailSystemOperational;
    private String errorMessage;
    private String renderUrl;
    private boolean usingRemoteTemplateStore;
    private boolean desktopSupported;

    public boolean isRunning() {
        return running;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public boolean isMailSystemOperational() {
        return mailSystemOperational;
    }

    public void setMailSystemOperational(boolean mailSystemOperational) {
        this.mailSystemOperational = mailSystemOperational;
    }

    /**
     * errorMessage and running are independent: setting one never changes the other.
     */
    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public void setRenderUrl(String renderUrl) {
        this.renderUrl = renderUrl;
    }

    public void setUsingRemoteTemplateStore(boolean usingRemoteTemplateStore) {
        this.usingRemoteTemplateStore = usingRemoteTemplateStore;
    }

    public void setDesktopSupported(boolean desktopSupported) {
        this.desktopSupported = desktopSupported;
    }
}
