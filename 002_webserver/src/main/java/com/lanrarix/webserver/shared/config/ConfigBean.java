/*
 * Holds every server setting as text, each in its own ConfigString, so the console can edit, send
 * and check them all the same way. Getters hand out the ConfigString object itself, and setters
 * only replace its value, so a holder fetched earlier sees later writes. Typed setters for flags
 * and numbers go through text(), which stores Boolean.TRUE as "true" and 60000L as "60000" and
 * leaves null as null. validate() reads those texts back and gathers every fault before throwing
 * once.
 */
package com.lanrarix.webserver.shared.config;

import com.lanrarix.webserver.shared.StringUtilities;

import java.io.Serializable;

/**
 * The server configuration as the console edits it. Every setting is a {@link ConfigString}; typed
 * setters store the value's text ("true", "60000"), so readers parse getValue() back.
 */
public class ConfigBean implements Serializable {

    /**
     * Each field is created here and never reassigned, so one ConfigString instance identifies its
     * setting for the life of the bean. validate() hands these same instances to
     * InvalidFieldException to name the field at fault.
     */
    private ConfigString licenseKey = new ConfigString();
    private ConfigString officeLocation = new ConfigString();
    private ConfigString templatesSource = new ConfigString();
    private ConfigString workingArea = new ConfigString();
    private ConfigString customProperties = new ConfigString();
    private ConfigString adminPassword = new ConfigString();
    private ConfigString adminPasswordAllowBlank = new ConfigString();
    private ConfigString allowUNCPaths = new ConfigString();
    private ConfigString accessKey = new ConfigString();
    private ConfigString templateMarkupPrefix = new ConfigString();
    private ConfigString templateMarkupSuffix = new ConfigString();
    private ConfigString mailServiceEnabled = new ConfigString();
    private ConfigString mailServerHostName = new ConfigString();
    private ConfigString mailServerHostPort = new ConfigString();
    private ConfigString mailServerUserName = new ConfigString();
    private ConfigString mailServerUserPW = new ConfigString();
    private ConfigString mailServerEmailFromAddr = new ConfigString();
    private ConfigString mailServerConnectionTimeout = new ConfigString();
    private ConfigString mailServerUseStartTLS = new ConfigString();
    private ConfigString mailServerUseSSL = new ConfigString();
    private ConfigString mailServerSecurityProtocols = new ConfigString();
    private ConfigString mailServerConnectRetryMaxTimes = new ConfigString();
    private ConfigString mailServerConnectRetryMinWaitMillis = new ConfigString();
    private ConfigString mailServerConnectRetryMaxWaitMillis = new ConfigString();
    private ConfigString mailServerConnectRetryRebuildTransport = new ConfigString();
    private ConfigString mailServerSendRetryMaxTimes = new ConfigString();
    private ConfigString mailServerCustomHeadersAdd = new ConfigString();
    private ConfigString mailServerCustomHeadersName = new ConfigString();
    private ConfigString clientConfigUseDocFormat = new ConfigString();

    /**
     * WebAppTest sends this bean through GWT RPC, which builds instances through a no-argument
     * constructor.
     */
    public ConfigBean() {
    }

    /**
     * Turns a boxed value into the text a ConfigString holds: Boolean.FALSE becomes "false" and
     * Integer 3 becomes "3". Null stays null, so a cleared setting stays unset instead of becoming
     * the word "null".
     */
    private static String text(Object value) {
        return value == null ? null : value.toString();
    }

    public ConfigString getLicenseKey() {
        return licenseKey;
    }

    /**
     * String setters store the value exactly as given, with no trimming or checking; the only
     * checks are those in validate().
     */
    public void setLicenseKey(String value) {
        licenseKey.setValue(value);
    }

    public ConfigString getOfficeLocation() {
        return officeLocation;
    }

    public void setOfficeLocation(String value) {
        officeLocation.setValue(value);
    }

    public ConfigString getTemplatesSource() {
        return templatesSource;
    }

    public void setTemplatesSource(String value) {
        templatesSource.setValue(value);
    }

    public ConfigString getWorkingArea() {
        return workingArea;
    }

    public void setWorkingArea(String value) {
        workingArea.setValue(value);
    }

    public ConfigString getCustomProperties() {
        return customProperties;
    }

    public void setCustomProperties(String value) {
        customProperties.setValue(value);
    }

    public ConfigString getAdminPassword() {
        return adminPassword;
    }

    public void setAdminPassword(String value) {
        adminPassword.setValue(value);
    }

    public ConfigString getAdminPasswordAllowBlank() {
        return adminPasswordAllowBlank;
    }

    /**
     * Boolean setters store "true" or "false" through text(), so a reader has to parse getValue()
     * to get the flag back.
     */
    public void setAdminPasswordAllowBlank(Boolean value) {
        adminPasswordAllowBlank.setValue(text(value));
    }

    public ConfigString getAllowUNCPaths() {
        return allowUNCPaths;
    }

    public void setAllowUNCPaths(Boolean value) {
        allowUNCPaths.setValue(text(value));
    }

    public ConfigString getAccessKey() {
        return accessKey;
    }

    public void setAccessKey(String value) {
        accessKey.setValue(value);
    }

    public ConfigString getTemplateMarkupPrefix() {
        return templateMarkupPrefix;
    }

    public void setTemplateMarkupPrefix(String value) {
        templateMarkupPrefix.setValue(value);
    }

    public ConfigString getTemplateMarkupSuffix() {
        return templateMarkupSuffix;
    }

    public void setTemplateMarkupSuffix(String value) {
        templateMarkupSuffix.setValue(value);
    }

    public ConfigString getMailServiceEnabled() {
        return mailServiceEnabled;
    }

    public void setMailServiceEnabled(Boolean value) {
        mailServiceEnabled.setValue(text(value));
    }

    public ConfigString getMailServerHostName() {
        return mailServerHostName;
    }

    public void setMailServerHostName(String value) {
        mailServerHostName.setValue(value);
    }

    public ConfigString getMailServerHostPort() {
        return mailServerHostPort;
    }

    /**
     * The port is stored as given and is not among the numeric fields that validate() checks, so a
     * value such as "25a" gets through validation here.
     */
    public void setMailServerHostPort(String value) {
        mailServerHostPort.setValue(value);
    }

    public ConfigString getMailServerUserName() {
        return mailServerUserName;
    }

    public void setMailServerUserName(String value) {
        mailServerUserName.setValue(value);
    }

    public ConfigString getMailServerUserPW() {
        return mailServerUserPW;
    }

    public void setMailServerUserPW(String value) {
        mailServerUserPW.setValue(value);
    }

    public ConfigString getMailServerEmailFromAddr() {
        return mailServerEmailFromAddr;
    }

    public void setMailServerEmailFromAddr(String value) {
        mailServerEmailFromAddr.setValue(value);
    }

    public ConfigString getMailServerConnectionTimeout() {
        return mailServerConnectionTimeout;
    }

    /**
     * A Long timeout is stored as decimal text, so 30000L becomes "30000", which validate()
     * accepts because it is all digits.
     */
    public void setMailServerConnectionTimeout(Long value) {
        mailServerConnectionTimeout.setValue(text(value));
    }

    public ConfigString getMailServerUseStartTLS() {
        return mailServerUseStartTLS;
    }

    public void setMailServerUseStartTLS(Boolean value) {
        mailServerUseStartTLS.setValue(text(value));
    }

    public ConfigString getMailServerUseSSL() {
        return mailServerUseSSL;
    }

    public void setMailServerUseSSL(Boolean value) {
        mailServerUseSSL.setValue(text(value));
    }

    public ConfigString getMailServerSecurityProtocols() {
        return mailServerSecurityProtocols;
    }

    public void setMailSecurityProtocols(String value) {
        mailServerSecurityProtocols.setValue(value);
    }

    public ConfigString getMailServerConnectRetryMaxTimes() {
        return mailServerConnectRetryMaxTimes;
    }

    /**
     * text() stores the Integer as decimal text, sign included, so -5 becomes "-5", which
     * validate() then rejects as "Must be a number".
     */
    public void setMailServerConnectRetryMaxTimes(Integer value) {
        mailServerConnectRetryMaxTimes.setValue(text(value));
    }

    public ConfigString getMailServerConnectRetryMinWaitMillis() {
        return mailServerConnectRetryMinWaitMillis;
    }

    public void setMailServerConnectRetryMinWaitMillis(Integer value) {
        mailServerConnectRetryMinWaitMillis.setValue(text(value));
    }

    public ConfigString getMailServerConnectRetryMaxWaitMillis() {
        return mailServerConnectRetryMaxWaitMillis;
    }

    public void setMailServerConnectRetryMaxWaitMillis(Integer value) {
        mailServerConnectRetryMaxWaitMillis.setValue(text(value));
    }

    public ConfigString getMailServerConnectRetryRebuildTransport() {
        return mailServerConnectRetryRebuildTransport;
    }

    public void setMailServerConnectRetryRebuildTransport(Boolean value) {
        mailServerConnectRetryRebuildTransport.setValue(text(value));
    }

    public ConfigString getMailServerSendRetryMaxTimes() {
        return mailServerSendRetryMaxTimes;
    }

    public void setMailServerSendRetryMaxTimes(Integer value) {
        mailServerSendRetryMaxTimes.setValue(text(value));
    }

    public ConfigString getMailServerCustomHeadersAdd() {
        return mailServerCustomHeadersAdd;
    }

    public void setMailServerCustomHeadersAdd(Boolean value) {
        mailServerCustomHeadersAdd.setValue(text(value));
    }

    public ConfigString getMailServerCustomHeadersName() {
        return mailServerCustomHeadersName;
    }

    public void setMailServerCustomHeadersName(String value) {
        mailServerCustomHeadersName.setValue(value);
    }

    public ConfigString getClientConfigUseDocFormat() {
        return clientConfigUseDocFormat;
    }

    public void setClientConfigUseDocFormat(Boolean value) {
        clientConfigUseDocFormat.setValue(text(value));
    }

    /**
     * The checks the console makes before saving: the locations are set and the mail numbers are
     * numbers. The server checks the rest.
     */
    public void validate() throws InvalidConfigurationException {
        // Faults are collected in a list instead of being thrown one at a time, so a single
        // exception reports every bad field at once.
        java.util.List<InvalidFieldException> invalid = new java.util.ArrayList<InvalidFieldException>();
        // The three location settings are required: null, "" or only white space such as "  " each
        // add a "Must be set" fault.
        for (ConfigString required : new ConfigString[] {officeLocation, templatesSource, workingArea}) {
            if (StringUtilities.isEmpty(required.getValue())) {
                invalid.add(new InvalidFieldException(required, "Must be set"));
            }
        }
        // Only these five numeric settings are checked. An empty value passes as unset; any other
        // value must be ASCII digits only after trimming, so " 60000 " passes while "60s", "-1"
        // and "1.5" fail.
        for (ConfigString number : new ConfigString[] {mailServerConnectionTimeout, mailServerConnectRetryMaxTimes,
                mailServerConnectRetryMinWaitMillis, mailServerConnectRetryMaxWaitMillis, mailServerSendRetryMaxTimes}) {
            // matches needs the whole trimmed string to fit the pattern, so "12a" fails. There is
            // no length limit, so "99999999999" passes even though it is beyond the Integer range.
            if (!StringUtilities.isEmpty(number.getValue()) && !number.getValue().trim().matches("[0-9]+")) {
                invalid.add(new InvalidFieldException(number, "Must be a number"));
            }
        }
        // Throws only when at least one fault was found; a fully valid bean returns normally.
        if (!invalid.isEmpty()) {
            throw new InvalidConfigurationException(invalid);
        }
    }
}
