package com.lanrarix.service.data;

/**
 * Who created and last changed a record.
 */
public class AuditInfo {

    private final Object created;
    private final Object modified;

    public AuditInfo() {
        this(null, null);
    }

    public AuditInfo(Object created, Object modified) {
        this.created = created;
        this.modified = modified;
    }
}
