/*
 * Result of looking up an environment by access key: either an environment with access granted, or
 * a message without an environment.
 */
package com.lanrarix.service.account.environment;

/**
 * The outcome of an access-key check: the environment when access is granted, else the reason.
 */
public class AccessCheckedAccountEnvironment {

    private final boolean accessGranted;
    private final String message;
    private final AccountEnvironment accountEnvironment;

    /**
     * The environment stays null here even when accessGranted is true, so a caller that needs the
     * environment uses the other constructor.
     */
    public AccessCheckedAccountEnvironment(boolean accessGranted, String message, boolean keyInvalid) {
        this.accessGranted = accessGranted;
        this.message = message;
        this.accountEnvironment = null;
    }

    /**
     * Grants access, with no message.
     */
    public AccessCheckedAccountEnvironment(AccountEnvironment accountEnvironment) {
        this.accessGranted = true;
        this.message = null;
        this.accountEnvironment = accountEnvironment;
    }

    public boolean isAccessGranted() {
        return accessGranted;
    }

    public String getMessage() {
        return message;
    }

    public AccountEnvironment getAccountEnvironment() {
        return accountEnvironment;
    }
}
