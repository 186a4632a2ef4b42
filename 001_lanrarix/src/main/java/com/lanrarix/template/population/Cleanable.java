/*
 * Lets an owner, such as CompoundDataProvider, release its parts' resources through one call.
 */
package com.lanrarix.template.population;

/**
 * Something that holds resources (open streams, temporary files) to release.
 */
public interface Cleanable
{
    void cleanup();
}
