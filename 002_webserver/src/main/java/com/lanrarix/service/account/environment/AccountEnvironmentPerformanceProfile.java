/*
 * Performance profiles an environment may have; only production is defined.
 */
package com.lanrarix.service.account.environment;

public enum AccountEnvironmentPerformanceProfile {
    PRODUCTION
}
