package com.lanrarix.service.user;

/**
 * A user whose identity has been checked.
 */
public class AuthenticatedUser extends User {

    private final boolean authenticated;
    private final Object user;
    private final boolean admin;

    public AuthenticatedUser(boolean authenticated, Object user, boolean admin) {
        this.authenticated = authenticated;
        this.user = user;
        this.admin = admin;
    }
}
