/*
 * One access key's id and key text, the two fields that AccountEnvironment searches by; the other
 * constructor arguments are not kept.
 */
package com.lanrarix.service.account.environment.accesskey;

import com.lanrarix.service.data.AuditInfo;

/**
 * One access key of an environment.
 */
public class AccountEnvironmentAccessKey {

    private final long id;
    private final String key;

    public AccountEnvironmentAccessKey(long id, long accountEnvironmentId, String key, String name,
                                       long createdMillis, boolean disabled, Object lastUsed, AuditInfo auditInfo) {
        this.id = id;
        this.key = key;
    }

    public long getId() {
        return id;
    }

    public String getKey() {
        return key;
    }
}
