/*
 * Keeps one SMTP gateway's retry, sender and login settings for MailSystem. The constructor also
 * turns the host, port, timeout and security choices into JavaMail session properties, built once.
 * The fields are package-private and read directly by MailSystem, which makes each of its Sessions
 * from sessionProperties.
 */
package com.lanrarix.web.service.common.destination;

import java.util.Properties;

/**
 * How to reach one SMTP gateway, and how hard to retry it.
 */
public class MailSystemGatewayProperties {

    final String alias;
    final int connectRetryMaxTimes;
    final int connectRetryMinWaitMillis;
    final int connectRetryMaxWaitMillis;
    final boolean connectRetryRebuildTransport;
    final int sendRetryMaxTimes;
    final boolean customHeadersAdd;
    final String customHeadersName;
    final String fromAddress;
    final String user;
    final String password;
    final boolean authenticate;
    final int maxConcurrentSends;
    /**
     * Filled only by the constructor; MailSystem builds every Session from it, including the ones
     * rebuilt on connect retries.
     */
    final Properties sessionProperties = new Properties();

    public MailSystemGatewayProperties(String alias, int connectRetryMaxTimes, int connectRetryMinWaitMillis,
                                       int connectRetryMaxWaitMillis, boolean connectRetryRebuildTransport,
                                       int sendRetryMaxTimes, boolean customHeadersAdd, String customHeadersName,
                                       String connectTimeoutMillis, String fromAddress, String host, String port,
                                       String user, String password, boolean useSSL, boolean authenticate,
                                       boolean useStartTLS, String securityProtocols, int maxConcurrentSends) {
        this.alias = alias;
        this.connectRetryMaxTimes = connectRetryMaxTimes;
        this.connectRetryMinWaitMillis = connectRetryMinWaitMillis;
        this.connectRetryMaxWaitMillis = connectRetryMaxWaitMillis;
        this.connectRetryRebuildTransport = connectRetryRebuildTransport;
        this.sendRetryMaxTimes = sendRetryMaxTimes;
        this.customHeadersAdd = customHeadersAdd;
        this.customHeadersName = customHeadersName;
        this.fromAddress = fromAddress;
        this.user = user;
        this.password = password;
        this.authenticate = authenticate;
        this.maxConcurrentSends = maxConcurrentSends;

        // Every key carries the protocol name, so with useSSL the settings go under mail.smtps and
        // without it under mail.smtp; the transport for one protocol doesn't read keys written
        // under the other prefix.
        String protocol = useSSL ? "smtps" : "smtp";
        Properties p = sessionProperties;
        p.setProperty("mail.transport.protocol", protocol);
        setIfValue(p, "mail." + protocol + ".host", host);
        setIfValue(p, "mail." + protocol + ".port", port);
        // The one timeout value sets both the connection timeout and the socket read timeout.
        setIfValue(p, "mail." + protocol + ".connectiontimeout", connectTimeoutMillis);
        setIfValue(p, "mail." + protocol + ".timeout", connectTimeoutMillis);
        setIfValue(p, "mail." + protocol + ".from", fromAddress);
        // The auth and STARTTLS flags are always written, as true or false, unlike the optional
        // values, which are skipped when blank.
        p.setProperty("mail." + protocol + ".auth", String.valueOf(authenticate));
        p.setProperty("mail." + protocol + ".starttls.enable", String.valueOf(useStartTLS));
        p.setProperty("mail." + protocol + ".starttls.required", String.valueOf(useStartTLS));
        setIfValue(p, "mail." + protocol + ".ssl.protocols", securityProtocols);
    }

    /**
     * The trimmed value is written only when it has text, so a null or blank setting leaves the
     * JavaMail default in place; a port given as ' 2525 ' is stored as '2525'.
     */
    private static void setIfValue(Properties p, String key, String value) {
        if (value != null && !value.trim().isEmpty()) {
            p.setProperty(key, value.trim());
        }
    }
}
