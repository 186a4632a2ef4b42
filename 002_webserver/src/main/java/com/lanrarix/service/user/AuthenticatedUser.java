/*
 * User subtype built from an authentication flag, a user and an admin flag.
 */
package com.lanrarix.service.user;

/**
 * A user whose identity has been checked.
 */
public class AuthenticatedUser extends User {

    public AuthenticatedUser(boolean authenticated, Object user, boolean admin) {
    }
}
