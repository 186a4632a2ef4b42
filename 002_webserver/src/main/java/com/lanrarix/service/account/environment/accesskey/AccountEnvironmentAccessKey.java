package com.lanrarix.service.account.environment.accesskey;

import com.lanrarix.service.data.AuditInfo;

/**
 * One access key of an environment.
 */
public class AccountEnvironmentAccessKey {

    private final long id;
    private final long accountEnvironmentId;
    private final String key;
    private final String name;
    private final long createdMillis;

    public AccountEnvironmentAccessKey(long id, long accountEnvironmentId, String key, String name,
                                       long createdMillis, boolean disabled, Object lastUsed, AuditInfo auditInfo) {
        this.id = id;
        this.accountEnvironmentId = accountEnvironmentId;
        this.key = key;
        this.name = name;
        this.createdMillis = createdMillis;
    }

    public long getId() {
        return id;
    }

    public String getKey() {
        return key;
    }
}
