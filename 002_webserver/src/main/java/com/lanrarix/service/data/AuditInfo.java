/*
 * Audit details; both constructors take values and keep no state.
 */
package com.lanrarix.service.data;

/**
 * Who created and last changed a record.
 */
public class AuditInfo {

    public AuditInfo() {
    }

    public AuditInfo(Object created, Object modified) {
    }
}
