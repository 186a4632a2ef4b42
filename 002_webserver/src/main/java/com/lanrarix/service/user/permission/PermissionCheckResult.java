package com.lanrarix.service.user.permission;

/**
 * The outcome of a permission check.
 */
public class PermissionCheckResult {
}
