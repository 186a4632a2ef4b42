/*
 * Converter permit whose release does nothing, so the shared NO_ACTION_SEMAPHORE can be released
 * any number of times.
 */
package com.lanrarix.service.account.environment.concurrency;

/**
 * A permit to use a converter, released when the render is done. NO_ACTION_SEMAPHORE limits nothing.
 */
public class ConverterSemaphore {

    public static final ConverterSemaphore NO_ACTION_SEMAPHORE = new ConverterSemaphore();

    public void release() {
    }
}
