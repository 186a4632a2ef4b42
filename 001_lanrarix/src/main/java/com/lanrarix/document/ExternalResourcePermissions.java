/*
 * Holds the access policy for external resources; the private constructor makes NONE the only
 * instance, so callers compare a policy against it or against null.
 */
package com.lanrarix.document;

/**
 * The policy for how external resources (files, URLs) named by a template
 * may be accessed while it is stored and rendered. {@link #NONE} grants
 * nothing; a null policy means the same.
 */
public class ExternalResourcePermissions {

    /** No access to external resources. */
    public static final ExternalResourcePermissions NONE = new ExternalResourcePermissions();

    private ExternalResourcePermissions() {
    }
}
