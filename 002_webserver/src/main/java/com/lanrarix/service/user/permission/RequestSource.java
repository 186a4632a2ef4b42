package com.lanrarix.service.user.permission;

/**
 * A party to a permission check.
 */
public interface RequestSource {
}
