package com.lanrarix.document;

/**
 * Placeholder for the rendering step (step 6): the template store only hands it on.
 */
public class ExternalResourcePermissions {
}
