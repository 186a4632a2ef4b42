/*
 * Pairs a gateway's properties with its priority; MailSystem.initialise sorts specs by priority
 * ascending, so the lowest number is tried first.
 */
package com.lanrarix.web.service.common.destination;

/**
 * A mail gateway and its priority (lowest first).
 */
public class MailSystemGatewaySpec {

    final int priority;
    final MailSystemGatewayProperties properties;

    public MailSystemGatewaySpec(int priority, MailSystemGatewayProperties properties) {
        this.priority = priority;
        this.properties = properties;
    }
}
