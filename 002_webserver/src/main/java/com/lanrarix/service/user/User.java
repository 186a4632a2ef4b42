package com.lanrarix.service.user;

/**
 * A user of the service.
 */
public class User {
}
