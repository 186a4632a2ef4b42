/*
 * Environment record that keeps only its external-resource whitelist and its access keys from the
 * constructor's arguments, and finds keys by text or by id.
 */
package com.lanrarix.service.account.environment;

import com.lanrarix.service.account.environment.accesskey.AccountEnvironmentAccessKey;
import com.lanrarix.service.data.AuditInfo;

import java.util.Date;
import java.util.List;

/**
 * An environment of an account: its access keys and the external resources its renders may reach.
 */
public class AccountEnvironment {

    private final String[] externalResourceWhitelist;
    private final List<AccountEnvironmentAccessKey> accessKeys;

    public AccountEnvironment(long id, long accountId, String code, String name, Object description, Date created,
                              boolean suspended, Object storage, Object mailGateway, String[] externalResourceWhitelist,
                              boolean sandbox, boolean enabled, Object webHooks, Object queue, long maxRenders,
                              boolean archived, short status, Object region,
                              AccountEnvironmentPerformanceProfile performanceProfile,
                              List<AccountEnvironmentAccessKey> accessKeys, Object settings, long version,
                              AuditInfo auditInfo) {
        this.externalResourceWhitelist = externalResourceWhitelist;
        this.accessKeys = accessKeys;
    }

    /**
     * URL prefixes that renders may fetch resources (such as images) from; null allows none.
     */
    public String[] getExternalResourceWhitelist() {
        // Returns the array itself, so changes made by a caller show in this environment.
        return externalResourceWhitelist;
    }

    /**
     * Returned as passed in, possibly null.
     */
    public List<AccountEnvironmentAccessKey> getAccessKeys() {
        return accessKeys;
    }

    /**
     * The access key with the given text, or null.
     */
    public AccountEnvironmentAccessKey getAccessKey(String key) {
        // A null list or a null key yields null rather than an exception.
        if (accessKeys != null && key != null) {
            for (AccountEnvironmentAccessKey k : accessKeys) {
                // Exact, case-sensitive match; if key texts repeat, the first in list order wins.
                if (key.equals(k.getKey())) {
                    return k;
                }
            }
        }
        return null;
    }

    public AccountEnvironmentAccessKey getAccessKeyById(long keyId) {
        if (accessKeys != null) {
            for (AccountEnvironmentAccessKey k : accessKeys) {
                // Linear scan by id where the first match wins, giving null when none matches.
                if (k.getId() == keyId) {
                    return k;
                }
            }
        }
        return null;
    }
}
