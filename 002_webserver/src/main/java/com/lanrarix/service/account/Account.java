package com.lanrarix.service.account;

import com.lanrarix.service.account.setting.AccountSettings;
import com.lanrarix.service.data.AuditInfo;

import java.util.Date;

/**
 * An account: the owner of one or more environments, with its plain-text field markers.
 */
public class Account {

    private final long id;
    private final String name;
    private final Date created;
    private final String plainTextPrefix;
    private final String plainTextSuffix;
    private final String email;
    private final AccountSettings settings;
    private final AuditInfo auditInfo;

    public Account(long id, String name, long planId, Date created, boolean suspended, Object vendor,
                   String plainTextPrefix, String plainTextSuffix, String email, String region, Object owner,
                   short status, boolean trial, Object expiry, AccountSettings settings, AuditInfo auditInfo) {
        this.id = id;
        this.name = name;
        this.created = created;
        this.plainTextPrefix = plainTextPrefix;
        this.plainTextSuffix = plainTextSuffix;
        this.email = email;
        this.settings = settings;
        this.auditInfo = auditInfo;
    }
}
