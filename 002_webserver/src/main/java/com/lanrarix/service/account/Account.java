/*
 * Account type whose constructor takes an account's full record: identity, plan, contact and
 * region, status, trial and expiry, settings and audit details.
 */
package com.lanrarix.service.account;

import com.lanrarix.service.account.setting.AccountSettings;
import com.lanrarix.service.data.AuditInfo;

import java.util.Date;

/**
 * An account: the owner of one or more environments.
 */
public class Account {

    public Account(long id, String name, long planId, Date created, boolean suspended, Object vendor,
                   String plainTextPrefix, String plainTextSuffix, String email, String region, Object owner,
                   short status, boolean trial, Object expiry, AccountSettings settings, AuditInfo auditInfo) {
    }
}
